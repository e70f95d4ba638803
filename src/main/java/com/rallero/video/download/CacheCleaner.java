package com.rallero.video.download;

import com.rallero.video.file.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * Removes the clip folders that a merge marked with ".delete" because they were in use then
 * (".donotdelete"); run at start-up, when nothing plays them.
 */
final class CacheCleaner {

	void clean() throws IOException {
		File[] dirs = FileUtils.getFile(DownloadTask.getDownloadDir()).listFiles();
		if (dirs == null)
			return;
		for (File dir : dirs) {
			if (dir.isDirectory() && FileUtils.childOf(dir, ".delete").exists()
					&& !DownloadUtils.deleteRecursively(dir))
				throw new IOException("cannot delete " + dir);
		}
	}
}
