package com.rallero.video.activity;

import android.content.Context;
import android.content.Intent;

import com.rallero.video.download.FileDownloadManager;

/**
 * On each return to the main screen the active downloads are counted again and the count is
 * broadcast, so the download badge is current.
 */
final class ResumeThread extends Thread {
	private final Context context;

	ResumeThread(MainActivity activity) {
		this.context = activity.getApplicationContext();
	}

	public void run() {
		Intent intent = new Intent("com.rallero.video.action.download_change_action");
		intent.putExtra("count", FileDownloadManager.countActive(context));
		context.sendBroadcast(intent);
	}
}
