package com.rallero.video.download;

import android.content.ContentValues;
import android.content.Context;

import com.parser.engine.video.api.QualityParser;
import com.parser.engine.video.api.VideoParser;
import com.rallero.video.download.DownloadUtils.DownloadErrorException;
import com.rallero.video.parser.core.SegmentInfo;

import org.json.JSONArray;

import java.util.HashMap;

/**
 * Resolves a task's clip URLs with the video parser (its url, format and definition) and stores
 * them in the row's clips column with flag 4 (clips parsed). A parse that fails gives status 12.
 */
final class ClipHelper {
	private final Context context;
	private final DownloadInfo task;
	private final DownloadCallback callback;

	ClipHelper(Context context, DownloadInfo task, DownloadCallback callback) {
		this.context = context;
		this.task = task;
		this.callback = callback;
	}

	void parse() throws DownloadErrorException {
		SegmentInfo info;
		try {
			VideoParser.init(context);
			info = VideoParser.parse(task.url, task.type, new HashMap<String, String>(),
					QualityParser.getDefinitionRank(task.definition));
		} catch (Exception e) {
			throw new DownloadErrorException(12, "parse error: " + e, e);
		}
		if (info == null || info.urls == null || info.urls.isEmpty())
			throw new DownloadErrorException(12, "parse error: no clips");
		task.clipUrls = info.urls.toArray(new String[info.urls.size()]);
		task.clips = task.clipUrls;
		task.setFlag(4);
		ContentValues values = new ContentValues();
		values.put("clips", new JSONArray(info.urls).toString());
		values.put("flags", Integer.valueOf(task.flags));
		callback.update(task, values);
	}
}
