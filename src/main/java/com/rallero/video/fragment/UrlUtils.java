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
		String s = url.trim();
		if (s.startsWith("//")) {
			return "http:" + s;
		}
		Uri uri = Uri.parse(s);
		if (uri.getScheme() == null) {
			return "http://" + s;
		}
		return uri.normalizeScheme().toString();
	}
}
