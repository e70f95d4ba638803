package com.rallero.video.settings;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads a value of any type from the app's default preferences (utils.PrefsWriter writes them).
 */
public final class Prefs {

	public static Object get(Context context, String key, Object defValue) {
		Object value = PreferenceManager.getDefaultSharedPreferences(context).getAll().get(key);
		return value != null ? value : defValue;
	}
}
