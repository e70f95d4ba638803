package com.rallero.video.settings;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;

import com.rallero.video.download.DownloadContract;
import com.rallero.video.media.DownloadRecord;

/**
 * Moves a download into the personal videos (2) or back out of them (0): its "hide" column, which
 * DownloadRecord reads as state.
 */
final class UpdateVideoTask extends AsyncTask {

	private final int fileflag;
	private final Context context;
	private final DownloadRecord record;

	UpdateVideoTask(int fileflag, Context context, DownloadRecord record) {
		this.fileflag = fileflag;
		this.context = context;
		this.record = record;
	}

	@Override
	protected final Object doInBackground(Object... params) {
		ContentValues cv = new ContentValues();
		cv.put("hide", fileflag);
		context.getContentResolver().update(DownloadContract.contentUri, cv, "_id=?",
				new String[] { String.valueOf(record.id) });
		return null;
	}
}
