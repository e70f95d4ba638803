package com.rallero.video.utils;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Writes a string to the app's default preferences (settings.Prefs reads them).
 */
public final class PrefsWriter {

	public static void putString(Context context, String key, String value) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).commit();
	}
}
