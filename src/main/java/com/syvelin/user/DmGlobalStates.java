/*
 * Process-wide static holder for an application Context plus a locally known device ID and MAC
 * string. setContext also reloads the device ID from SettingsManager under "dm_device_id", and
 * setLocalImei writes non-empty values back there, so the value returns after setContext runs
 * again. Only the context accessors are synchronized.
 */
package com.syvelin.user;

import android.content.Context;
import android.text.TextUtils;

import com.rallero.video.settings.SettingsManager;

public class DmGlobalStates {
	
	public static Context globalContext;
	
	private static String localImei;
	private static String localMac;
	
	synchronized public static void setContext(Context context) {
		globalContext = context;
		localImei = SettingsManager.getInstance().getString("dm_device_id", null);
	}

	synchronized public static Context getContext() {
		return globalContext;
	}

	public static String getLocalImei() {
		return localImei;
	}

	public static void setLocalImei(String localImei) {
		DmGlobalStates.localImei = localImei;
		if(!TextUtils.isEmpty(localImei))
			SettingsManager.getInstance().putString("dm_device_id", DmGlobalStates.localImei);
	}

	public static String getLocalMac() {
		return localMac;
	}

	public static void setLocalMac(String localMac) {
		DmGlobalStates.localMac = localMac;
	}
	
}
