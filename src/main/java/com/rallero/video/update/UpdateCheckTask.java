package com.rallero.video.update;

import android.app.Activity;
import android.os.AsyncTask;

import com.meldevik.log.DmLog;

/**
 * Checks for a newer version at most once a day, or at once when forced. The app has no update
 * server here, so a check finds none and only records its time.
 */
public class UpdateCheckTask extends AsyncTask<Void, Void, Boolean> {
	private static final long CHECK_INTERVAL = 24 * 60 * 60 * 1000L;
	private final Activity activity;
	private final boolean force;

	public UpdateCheckTask(Activity activity, boolean force, Object callback) {
		this.activity = activity;
		this.force = force;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		UpdateManager manager = UpdateManager.getInstance(activity);
		manager.init();
		long now = System.currentTimeMillis();
		if (!force && now - manager.lastCheck < CHECK_INTERVAL) {
			return false;
		}
		manager.checked(now);
		DmLog.i("UpdateCheckTask", "no update server: no newer version");
		return false;
	}
}
