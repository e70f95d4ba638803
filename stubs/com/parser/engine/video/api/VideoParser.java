// Stand-in for the closed video-parsing engine's VideoParser. It takes a direct media URL
// (http/https/file with a video file extension) as the only segment, and a playlist (path ending
// in .m3u) as the media URLs its body lists one a line, '#' lines skipped; it fails anything else.
package com.parser.engine.video.api;

import android.content.Context;
import android.net.Uri;

import com.rallero.video.parser.core.SegmentInfo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class VideoParser {

	private static final String[] MEDIA = { ".mp4", ".3gp", ".flv", ".mkv", ".webm", ".ts", ".m3u8", ".mov", ".avi" };

	public static void init(Context context) {
	}

	public static SegmentInfo parse(String url, String format, Map<String, String> headers, int definition)
			throws Exception {
		Uri uri = Uri.parse(url == null ? "" : url);
		String scheme = uri.getScheme();
		String path = uri.getPath() == null ? "" : uri.getPath().toLowerCase(Locale.US);
		if ("http".equals(scheme) || "https".equals(scheme) || "file".equals(scheme)) {
			if (path.endsWith(".m3u")) {
				List<String> urls = new ArrayList<String>();
				try (BufferedReader in = new BufferedReader(new InputStreamReader(new URL(url).openStream(), "UTF-8"))) {
					for (String line; (line = in.readLine()) != null;) {
						line = line.trim();
						if (!line.isEmpty() && !line.startsWith("#")) {
							urls.add(line);
						}
					}
				}
				SegmentInfo info = new SegmentInfo();
				info.urls = urls;
				return info;
			}
			for (String ext : MEDIA) {
				if (path.endsWith(ext)) {
					SegmentInfo info = new SegmentInfo();
					info.urls = Collections.singletonList(url);
					return info;
				}
			}
		}
		throw new Exception("not a direct media url: " + url);
	}
}
