package com.rallero.video.lifecycle;

/**
 * Knows whether the app's main screen is running: started in its onCreate, stopped in its
 * onDestroy.
 */
public class LifecycleManager {
	private static final LifecycleManager instance = new LifecycleManager();
	private boolean running;

	public static LifecycleManager getInstance() {
		return instance;
	}

	public void start() {
		running = true;
	}

	public void stop() {
		running = false;
	}
}
