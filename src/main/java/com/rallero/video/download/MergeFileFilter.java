package com.rallero.video.download;

import java.io.File;
import java.io.FilenameFilter;

/**
 * The finished clips of a clip folder: files named by their clip number ("01.mp4"); markers,
 * list.txt and unfinished ".dm" files are left out.
 */
final class MergeFileFilter implements FilenameFilter {
	final FileDownloadManager manager;

	MergeFileFilter(FileDownloadManager manager) {
		this.manager = manager;
	}

	@Override
	public boolean accept(File dir, String name) {
		return name.matches("\\d+\\..*") && !name.endsWith(".dm");
	}
}
