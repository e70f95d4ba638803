// Stand-in for Umeng's push registrar: with no push server the device is never registered,
// so its registration id is empty.
package com.umeng.message;

import android.content.Context;

public final class UmengRegistrar {
	public static String getRegistrationId(Context context) {
		return "";
	}
}
