package com.rallero.video.settings;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.rallero.video.app.GlobalApp;

/**
 * The app's settings, kept in the default preferences that the settings screen writes.
 */
public class SettingsManager {
	private static SettingsManager instance;

	public static synchronized SettingsManager getInstance() {
		if (instance == null) {
			instance = new SettingsManager();
		}
		return instance;
	}

	private SharedPreferences preferences() {
		return PreferenceManager.getDefaultSharedPreferences(GlobalApp.appContext);
	}

	public boolean getBoolean(String key, boolean defValue) {
		return preferences().getBoolean(key, defValue);
	}

	public void putBoolean(String key, boolean value) {
		preferences().edit().putBoolean(key, value).apply();
	}

	/**
	 * Whether the sites tab shows its badge at start: on unless "site_badge" is set off.
	 */
	public boolean hasSiteBadge() {
		return getBoolean("site_badge", true);
	}
}
