package com.rallero.video.activity;

import android.content.Context;
import android.os.AsyncTask;

import com.rallero.video.settings.LocalVideoManager;

/**
 * Startup work off the UI thread: the local videos are scanned into the media_local table.
 */
final class StartupTask extends AsyncTask<Void, Void, Integer> {
	private final Context context;

	StartupTask(MainActivity activity) {
		this.context = activity.getApplicationContext();
	}

	@Override
	protected Integer doInBackground(Void... params) {
		return LocalVideoManager.getInstance(context).scanLocalVideos();
	}
}
