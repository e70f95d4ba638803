// Stand-in for Umeng's analytics agent under its obfuscated name: the same calls as
// MobclickAgent. No config server can be had, so online-config values are read from the app's
// preferences file "online_config" (key to string), and a refresh hands them to the listener.
package com.umeng.a;

import android.app.Activity;
import android.content.Context;

import com.umeng.analytics.MobclickAgent;
import com.umeng.analytics.onlineconfig.UmengOnlineConfigureListener;

import org.json.JSONObject;

public final class f {
	private static UmengOnlineConfigureListener listener;

	public static void a(Activity activity) {
		MobclickAgent.onPause(activity);
	}

	public static void b(Activity activity) {
		MobclickAgent.onResume(activity);
	}

	public static void a(Context context, String eventId) {
		MobclickAgent.onEvent(context, eventId);
	}

	public static void a(Context context, String eventId, String label) {
		MobclickAgent.onEvent(context, eventId, label);
	}

	public static String c(Context context, String key) {
		return context.getSharedPreferences("online_config", 0).getString(key, null);
	}

	public static void c(Context context) {
		if (listener != null) {
			listener.onDataReceived(new JSONObject(context.getSharedPreferences("online_config", 0).getAll()));
		}
	}

	public static void d(Context context) {
		MobclickAgent.onKillProcess(context);
	}

	public static void a(UmengOnlineConfigureListener listener) {
		f.listener = listener;
	}
}
