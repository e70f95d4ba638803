package com.rallero.video.download;

/**
 * Merges one finished multi-clip download, on the concat thread.
 */
final class ConcatTask implements Runnable {
	final FileDownloadManager manager;
	final DownloadInfo info;

	ConcatTask(FileDownloadManager manager, DownloadInfo info) {
		this.manager = manager;
		this.info = info;
	}

	@Override
	public void run() {
		manager.concat(info);
	}
}
