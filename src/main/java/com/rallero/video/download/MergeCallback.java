package com.rallero.video.download;

/**
 * Told by the merge process when the output file is complete; the manager then renames it to
 * the task's path and stores the result.
 */
public final class MergeCallback {
	final FileDownloadManager manager;
	final String outPath;
	final DownloadInfo info;
	final boolean delete;

	MergeCallback(FileDownloadManager manager, String outPath, DownloadInfo info, boolean delete) {
		this.manager = manager;
		this.outPath = outPath;
		this.info = info;
		this.delete = delete;
	}

	public void onMerged() {
		FileDownloadManager.onMergeSuccess(manager, outPath, info, delete);
	}
}
