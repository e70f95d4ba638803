package com.rallero.video.download;

import android.content.ContentValues;

/**
 * How a DownloadThread reports: values to store in the task's row, and with a state, the state
 * the task has reached (0 done, 20 removed, the error statuses, ...).
 */
public interface DownloadCallback {
	void update(DownloadInfo info, int state, ContentValues values);

	void update(DownloadInfo info, ContentValues values);
}
