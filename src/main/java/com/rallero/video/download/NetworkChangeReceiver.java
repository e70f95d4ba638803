package com.rallero.video.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * On each connectivity change the manager looks for work to resume, 3 s later.
 */
final class NetworkChangeReceiver extends BroadcastReceiver {
	final FileDownloadManager manager;

	NetworkChangeReceiver(FileDownloadManager manager) {
		this.manager = manager;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		FileDownloadManager.scheduleNetworkCheck(manager);
	}
}
