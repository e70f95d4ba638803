package com.syvelin.user;

import android.content.SharedPreferences;

public class DmPreferenceHelper {
	/**
	 * apply() from API 9 on, commit() before it.
	 */
	public static void savePreference(SharedPreferences.Editor editor) {
		if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.FROYO) {
			editor.apply();
		} else {
			editor.commit();
		}
	}
}
