package com.rallero.video.update;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps when the app last checked for a newer version, in the "update" preferences.
 */
public class UpdateManager {
	private final SharedPreferences preferences;
	long lastCheck;

	private UpdateManager(Context context) {
		preferences = context.getSharedPreferences("update", Context.MODE_PRIVATE);
	}

	public static UpdateManager getInstance(Context context) {
		return new UpdateManager(context.getApplicationContext());
	}

	public void init() {
		lastCheck = preferences.getLong("last_check", 0);
	}

	void checked(long time) {
		lastCheck = time;
		preferences.edit().putLong("last_check", time).apply();
	}
}
