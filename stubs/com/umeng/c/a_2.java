// Stand-in for Umeng's online configuration under its obfuscated name: no config server can be
// had, so an update fetches nothing and every value reads as unset (null).
package com.umeng.c;

import android.content.Context;

public final class a_2 {
	private static final a_2 instance = new a_2();

	public static a_2 a() {
		return instance;
	}

	public static String a(Context context, String key) {
		return null;
	}

	public void a(Context context) {
	}
}
