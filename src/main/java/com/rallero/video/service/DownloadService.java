package com.rallero.video.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.rallero.video.download.DmCommand;
import com.rallero.video.download.FileDownloadManager;

/**
 * Holds the app's one FileDownloadManager while it runs. Every DmCommand reaches it through
 * sendCommand, which starts this service with the command in its intent.
 */
public class DownloadService extends Service {
	static final String EXTRA_COMMAND = "command";

	private FileDownloadManager manager;

	public static void sendCommand(DmCommand cmd, Context context) {
		Intent intent = new Intent(context, DownloadService.class);
		intent.putExtra(EXTRA_COMMAND, cmd);
		context.startService(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		manager = new FileDownloadManager(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		DmCommand cmd = intent == null ? null : (DmCommand) intent.getSerializableExtra(EXTRA_COMMAND);
		if (cmd != null)
			manager.dispatch(cmd);
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		manager.release();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
