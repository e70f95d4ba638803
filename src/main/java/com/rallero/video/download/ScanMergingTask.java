package com.rallero.video.download;

/**
 * Runs on the concat thread: finished downloads whose clips are not merged yet are merged.
 */
final class ScanMergingTask implements Runnable {
	final FileDownloadManager manager;

	ScanMergingTask(FileDownloadManager manager) {
		this.manager = manager;
	}

	@Override
	public void run() {
		FileDownloadManager.concatPending(manager);
	}
}
