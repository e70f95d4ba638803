package com.rallero.video.settings;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;

import com.rallero.video.download.MediaProvider;
import com.rallero.video.file.FileUtils;
import com.rallero.video.media.MediaItem;

/**
 * Moves a local video into the personal videos ("1": the file gets the ".omni" suffix, fileflag 1)
 * or back out of them ("0": the suffix is dropped, fileflag 0). The row keeps its url without the
 * suffix, as the scan stores it.
 */
final class RenameVideoTask extends AsyncTask {

	private final String fileflag;
	private final Context context;
	private final MediaItem item;

	RenameVideoTask(String fileflag, Context context, MediaItem item) {
		this.fileflag = fileflag;
		this.context = context;
		this.item = item;
	}

	@Override
	protected final Object doInBackground(Object... params) {
		String url = item.getUrl();
		if ("1".equals(fileflag)) {
			FileUtils.getFile(url).renameTo(FileUtils.getFile(url + ".omni"));
		} else {
			FileUtils.getFile(url + ".omni").renameTo(FileUtils.getFile(url));
		}
		ContentValues cv = new ContentValues();
		cv.put("fileflag", fileflag);
		context.getContentResolver().update(MediaProvider.mediaLocalUri, cv, "_id=?",
				new String[] { String.valueOf(item.getId()) });
		return null;
	}
}
