package com.rallero.video.download;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.rallero.video.app.GlobalApp;

/**
 * Whether the active network really reaches the internet (not a Wi-Fi behind a login page). The
 * system validates each network itself, so its answer is used instead of fetching a test page.
 */
final class NetworkUtils {

	static boolean checkConnectivity() {
		ConnectivityManager cm = (ConnectivityManager) GlobalApp.appContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		Network network = cm.getActiveNetwork();
		NetworkCapabilities caps = network == null ? null : cm.getNetworkCapabilities(network);
		return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
	}
}
