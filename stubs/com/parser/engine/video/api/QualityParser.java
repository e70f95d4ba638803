// Stand-in for the closed video-parsing engine's QualityParser (one playable source of a video
// page). Here a source is a direct media URL: its only stream is the URL itself.
package com.parser.engine.video.api;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QualityParser {

	private final String url;

	private final String title;

	private final String alternateName;

	/** title: the show; alternateName: the episode, or null. */
	public QualityParser(String url, String title, String alternateName) {
		this.url = url;
		this.title = title;
		this.alternateName = alternateName;
	}

	public String getUrl() {
		return url;
	}

	public Map<String, String> getHeaders() {
		return new HashMap<String, String>();
	}

	public String getTitle() {
		return title;
	}

	public String getAlternateName() {
		return alternateName;
	}

	/**
	 * The streams as JSON strings {"def","format"}, read back by parser.core.StreamItem: a direct
	 * URL has one, at the lowest definition code, its format the file extension.
	 */
	public List<String> getDefinitions() {
		String path = url == null ? "" : Uri.parse(url).getPath();
		String format = path != null && path.lastIndexOf('.') >= 0 ? path.substring(path.lastIndexOf('.') + 1) : "";
		try {
			return Collections.singletonList(new JSONObject().put("def", "0").put("format", format).toString());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Rank of a definition code, higher is better; -1 when unknown. */
	public static int getDefinitionRank(String definition) {
		return com.mediaparser.core.stream.format.QualityParser.parse(definition);
	}
}
