/*
 * Creates one Volley queue on the application context the first time getInstance is called, then
 * passes every request to it. add returns the same request, so a caller can keep it to cancel
 * later.
 */
package com.server;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.rallero.video.app.GlobalApp;

/**
 * The app's one Volley request queue.
 */
public final class RequestManager {
	private static RequestManager instance;
	private final RequestQueue queue;

	private RequestManager() {
		queue = Volley.newRequestQueue(GlobalApp.appContext);
	}

	public static synchronized RequestManager getInstance() {
		if (instance == null) {
			instance = new RequestManager();
		}
		return instance;
	}

	public <T> Request<T> add(Request<T> request) {
		return queue.add(request);
	}
}
