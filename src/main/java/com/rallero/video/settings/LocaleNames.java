/*
 * Turns quality format strings and numeric language codes into localized display names taken from
 * app resources.
 */
package com.rallero.video.settings;

import android.content.res.Resources;

import com.mediaparser.core.stream.format.QualityParser;
import com.rallero.video.R;

public final class LocaleNames {

	/**
	 * Loaded once from the first Resources passed in and reused on every later call.
	 */
	private static String[] qualityNames;

	public static String getQualityName(Resources res, String format) {
		if (qualityNames == null) {
			qualityNames = res.getStringArray(R.array.quality_convention);
		}
		// The parser result is shifted by one, so a result of 0 selects element 1. A result of -1
		// gives index 0, and that or any out-of-range index returns the format unchanged.
		int idx = QualityParser.parse(format) + 1;
		return idx > 0 && idx < qualityNames.length ? qualityNames[idx] : format;
	}

	/**
	 * Any code without a matching string here returns null.
	 */
	public static String getLanguageName(Resources res, int lang) {
		if (6 == lang) {
			return res.getString(R.string.lang_en);
		}
		if (1 == lang) {
			return res.getString(R.string.lang_zh);
		}
		if (2 == lang) {
			return res.getString(R.string.lang_ca);
		}
		if (7 == lang) {
			return res.getString(R.string.lang_jp);
		}
		if (4 == lang) {
			return res.getString(R.string.lang_tw);
		}
		if (5 == lang) {
			return res.getString(R.string.lang_mn);
		}
		if (8 == lang) {
			return res.getString(R.string.lang_kr);
		} else
			return null;
	}
}
