package com.rallero.video.app;

import android.app.Application;
import android.content.Context;

/**
 * The application. Its context is kept for the code that has none of its own.
 */
public class GlobalApp extends Application {
	/** Set when the app was started as a plug-in of a host app. */
	public static boolean pluginMode;
	public static Context appContext;
	private static GlobalApp instance;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		appContext = getApplicationContext();
	}

	public static GlobalApp getInstance() {
		return instance;
	}

	/** The image shown in a thumbnail while it loads. */
	public static int loadingImage = com.rallero.video.R.drawable.empty_photo;
}
