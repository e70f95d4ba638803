package com.rallero.video.fragment;

import android.net.Uri;

/**
 * URL clean-up for the web page.
 */
final class UrlUtils {

	/**
	 * Trims the URL and lower-cases its scheme; a URL without a scheme gets "http://"
	 * ("//host/x" gets "http:").
	 */
	static String normalize(String url) {
		String trimmed = url.trim();
		if (trimmed.startsWith("//")) {
			return "http:" + trimmed;
		}
		Uri uri = Uri.parse(trimmed);
		if (uri.getScheme() == null) {
			return "http://" + trimmed;
		}
		return uri.normalizeScheme().toString();
	}
}
