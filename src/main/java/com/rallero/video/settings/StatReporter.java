/*
 * Posts analytics JSON through the shared ServerClient for events, game download or install
 * status, and operations, and keeps per-event counters in the "event" preferences. A failure while
 * filling a JSONObject is printed rather than rethrown, and whatever was built is still posted.
 */
package com.rallero.video.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.rallero.video.app.GlobalApp;
import com.rallero.video.download.FileDownloadManager;
import com.rallero.video.parser.common.DeviceInfo;
import com.server.ServerClient;

import org.json.JSONObject;

public final class StatReporter {
	/**
	 * Sends the event id, current time, the version code and, only when non-null, the properties
	 * under "x".
	 */
	public static void reportEvent(int eventId, JSONObject properties) {
		JSONObject data = new JSONObject();
		try {
			data.put("a", eventId);
			data.put("ts", System.currentTimeMillis());
			if (properties != null) {
				data.put("x", properties);
			}
			data.put("m", DeviceInfo.getVersionCode(GlobalApp.appContext));
		} catch (Exception e) {
			e.printStackTrace();
		}
		ServerClient.getInstance().post("/v1/events", data.toString());
	}

	public static void reportGameStat(String title, String pkgName, int status) {
		JSONObject data = new JSONObject();
		try {
			String deviceId = DeviceInfo.getDeviceId(GlobalApp.appContext);
			String model = DeviceInfo.getModel(GlobalApp.appContext);
			// Device id and model are joined with no separator into one string.
			data.put("dev", deviceId + model);
			data.put("n", title);
			data.put("pkg", pkgName);
			data.put("a", status);
			data.put("vc", DeviceInfo.getVersionCode(GlobalApp.appContext));
			// fin is 0 when the first install time cannot be read.
			data.put("fin", getFirstInstallTime());
			data.put("now", System.currentTimeMillis());

		} catch (Exception e) {
			e.printStackTrace();
		}
		ServerClient.getInstance().post("/v1/game/stat", data.toString());

		// Only statuses 2, 3 and 4 change the local counters; any other status is only posted.
		if (status == 2) {
			incrementEventCount("gameDownSuccess");
		} else if (status == 3 || status == 4) {
			// status 3 for install, status 4 for update.
			incrementEventCount("gameInstall");
		}
	}

	/**
	 * Adds one to the int stored under the event name, starting from 0 when it is absent, and
	 * saves the edit through FileDownloadManager.applyEditor.
	 */
	private static void incrementEventCount(String event) {
		SharedPreferences prefs = GlobalApp.appContext.getSharedPreferences(
				"event", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		int count = prefs.getInt(event, 0);
		edit.putInt(event, count + 1);
		FileDownloadManager.applyEditor(edit);
	}

	public static void handlePackageChange(String action, String packageName) {
		// A new thread per call keeps the provider query and the network post off the caller's
		// thread.
		new Thread(new PackageChangeHandler(action, packageName)).start();
	}

	/**
	 * firstInstallTime exists from Gingerbread on; older devices and lookup failures both give 0.
	 */
	private static long getFirstInstallTime() {
		long firstInstallTime = 0;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			try {
				PackageInfo packageInfo = GlobalApp.appContext.getPackageManager()
						.getPackageInfo(GlobalApp.appContext.getPackageName(),
								0);
				firstInstallTime = packageInfo.firstInstallTime;
			} catch (Exception e) {
				e.printStackTrace();
			}

			return firstInstallTime;
		}
		return firstInstallTime;
	}

	/**
	 * Posts only the action and operation id, with no timestamp or device data.
	 */
	public static void reportOperation(int action, String oId) {
		JSONObject params = new JSONObject();
		try {
			params.put("a", action);
			params.put("oId", oId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		ServerClient.getInstance().post("/v1/operation/stat", params.toString());
	}
}
