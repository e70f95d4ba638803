// Stand-in for the closed video-sniffer's SupportChecker, which tells whether the sniffer can take
// a play URL. Like the parser stand-in, it takes direct media URLs (http/https/file with a video
// file extension) and nothing else.
package com.video.sniffer.core.support;

import android.content.Context;
import android.net.Uri;

import java.util.Locale;

public final class SupportChecker {

	private static final String[] MEDIA = { ".mp4", ".3gp", ".flv", ".mkv", ".webm", ".ts", ".m3u8", ".mov", ".avi" };
	private static SupportChecker instance;

	public static synchronized SupportChecker getInstance(Context context) {
		if (instance == null) {
			instance = new SupportChecker();
		}
		return instance;
	}

	public boolean isSupported(String url) {
		Uri uri = Uri.parse(url);
		String scheme = uri.getScheme();
		String path = uri.getPath() == null ? "" : uri.getPath().toLowerCase(Locale.US);
		if ("http".equals(scheme) || "https".equals(scheme) || "file".equals(scheme)) {
			for (String ext : MEDIA) {
				if (path.endsWith(ext)) {
					return true;
				}
			}
		}
		return false;
	}
}
