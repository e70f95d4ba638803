// Stand-in for Umeng's analytics agent under its obfuscated name: the same calls as
// MobclickAgent. Online-config values read as unset (null), as no config server can be had.
package com.umeng.a;

import android.app.Activity;
import android.content.Context;

import com.umeng.analytics.MobclickAgent;
import com.umeng.analytics.onlineconfig.UmengOnlineConfigureListener;

public final class f {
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
		return null;
	}

	public static void c(Context context) {
	}

	public static void d(Context context) {
		MobclickAgent.onKillProcess(context);
	}

	public static void a(UmengOnlineConfigureListener listener) {
	}
}
