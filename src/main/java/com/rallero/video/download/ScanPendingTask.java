package com.rallero.video.download;

/**
 * Runs on the concat thread: finished files whose md5 was never reported get it now.
 */
final class ScanPendingTask implements Runnable {
	final FileDownloadManager manager;

	ScanPendingTask(FileDownloadManager manager) {
		this.manager = manager;
	}

	@Override
	public void run() {
		FileDownloadManager.sendPendingMd5(manager);
	}
}
