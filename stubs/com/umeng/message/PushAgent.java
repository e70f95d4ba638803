// Stand-in for Umeng's push agent: no push server can be had, so enable and disable are only
// remembered, in the "umeng_push" preferences under "enabled".
package com.umeng.message;

import android.content.Context;

public final class PushAgent {
	private final Context context;

	private PushAgent(Context context) {
		this.context = context.getApplicationContext();
	}

	public static PushAgent getInstance(Context context) {
		return new PushAgent(context);
	}

	public void enable() {
		context.getSharedPreferences("umeng_push", Context.MODE_PRIVATE).edit().putBoolean("enabled", true).apply();
	}

	public void disable() {
		context.getSharedPreferences("umeng_push", Context.MODE_PRIVATE).edit().putBoolean("enabled", false).apply();
	}

	public void onAppStart() {
	}
}
