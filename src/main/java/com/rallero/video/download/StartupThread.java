package com.rallero.video.download;

/**
 * Started by the manager's constructor: tasks that stopped on storage errors (status 1 or 2) are
 * queued again.
 */
final class StartupThread extends Thread {
	final FileDownloadManager manager;

	StartupThread(FileDownloadManager manager) {
		this.manager = manager;
	}

	@Override
	public void run() {
		FileDownloadManager.requestRescan(manager);
	}
}
