// Stand-in for the app's statistics server client: no server can be had here, so each post
// is logged under the tag "ServerClient" with its path and body, and nothing is sent.
package com.server;

import android.util.Log;

public final class ServerClient {
	private static final ServerClient instance = new ServerClient();

	public static ServerClient getInstance() {
		return instance;
	}

	public void post(String path, String body) {
		Log.i("ServerClient", "POST " + path + " " + body);
	}
}
