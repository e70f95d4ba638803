// Stand-in for the external merge process (a concat tool the app starts and counts). Here the
// merge runs in this process: the clips listed in <dir>list.txt ("file 'name'" lines) are joined
// byte for byte into the output file.
package com.rallero.video.concat;

import android.content.Context;

import com.rallero.video.download.MergeCallback;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicInteger;

public final class ConcatProcessChecker {
	private static final AtomicInteger running = new AtomicInteger();

	public ConcatProcessChecker(Context context) {
	}

	/** Merges running now. */
	public int countProcesses() {
		return running.get();
	}

	/**
	 * Joins the listed clips of dirWithSep into outPath, deleting each clip once copied when
	 * deleteAfter is set, then tells the callback. sizeKB is the clips' size, for the tool.
	 */
	public void run(String dirWithSep, String outPath, boolean deleteAfter, MergeCallback callback, long sizeKB)
			throws IOException {
		running.incrementAndGet();
		try {
			BufferedReader list = new BufferedReader(new FileReader(dirWithSep + "list.txt"));
			OutputStream out = new FileOutputStream(outPath);
			try {
				byte[] buffer = new byte[65536];
				String line;
				while ((line = list.readLine()) != null) {
					if (!line.startsWith("file '"))
						continue;
					File clip = new File(dirWithSep + line.substring(6, line.lastIndexOf('\'')));
					InputStream in = new FileInputStream(clip);
					try {
						int n;
						while ((n = in.read(buffer)) != -1)
							out.write(buffer, 0, n);
					} finally {
						in.close();
					}
					if (deleteAfter)
						clip.delete();
				}
			} finally {
				out.close();
				list.close();
			}
		} finally {
			running.decrementAndGet();
		}
		callback.onMerged();
	}
}
