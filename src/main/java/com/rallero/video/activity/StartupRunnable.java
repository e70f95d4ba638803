package com.rallero.video.activity;

import java.io.File;

import com.rallero.video.storage.StorageConfig;

/**
 * Startup work on its own thread: the download folder is made ready before the first download.
 */
final class StartupRunnable implements Runnable {
	StartupRunnable(MainActivity activity) {
	}

	public void run() {
		new File(StorageConfig.getInstance().getRootPath(), "Download").mkdirs();
	}
}
