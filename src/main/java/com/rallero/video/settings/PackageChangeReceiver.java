package com.rallero.video.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hears of packages installed or replaced (intent data "package:<name>") and hands them on to
 * StatReporter.handlePackageChange.
 */
public class PackageChangeReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		StatReporter.handlePackageChange(intent.getAction(), intent.getData().getSchemeSpecificPart());
	}
}
