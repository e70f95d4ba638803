package com.rallero.video.download;

import android.content.ContentUris;
import android.content.ContentValues;

/**
 * Stores what the threads report in the downloads table and hands each state change to the
 * manager. currentbytes, the bytes done, follows clipbytes and currentclipbytes. A row that is
 * gone (deleted while its thread ran) cancels the task, so the thread ends as removed.
 */
final class DefaultTaskListener implements DownloadCallback {
	final FileDownloadManager manager;

	DefaultTaskListener(FileDownloadManager manager) {
		this.manager = manager;
	}

	@Override
	public void update(DownloadInfo info, int state, ContentValues values) {
		save(info, values);
		// a manager already released has no context left to act on
		if (!manager.stopped)
			FileDownloadManager.onTaskStateChanged(manager, state, info);
	}

	@Override
	public void update(DownloadInfo info, ContentValues values) {
		save(info, values);
	}

	private void save(DownloadInfo info, ContentValues values) {
		if (values == null || values.size() == 0)
			return;
		values.put("currentbytes", Long.valueOf(info.clipBytes + info.currentClipBytes));
		if (values.containsKey("totalbytes"))
			info.totalBytes = values.getAsLong("totalbytes").longValue();
		int rows = manager.resolver.update(ContentUris.withAppendedId(DownloadContract.CONTENT_URI, info.id),
				values, null, null);
		if (rows == 0)
			info.cancel();
	}
}
