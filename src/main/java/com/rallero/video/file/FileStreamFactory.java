/*
 * The offset variant sets the file's length to the offset before writing, so any old bytes past it
 * are dropped.
 */
package com.rallero.video.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Opens output streams on files: from the start, appended, or positioned at a byte offset.
 */
public final class FileStreamFactory {

	public static FileOutputStream open(File file, boolean append) throws FileNotFoundException {
		return new FileOutputStream(file, append);
	}

	public static FileOutputStream open(File file, long seekPos) throws FileNotFoundException {
		RandomAccessFile raf = new RandomAccessFile(file, "rw");
		try {
			// For a 1000-byte file and seekPos 600, 400 bytes are cut off and writing resumes at
			// byte 600.
			raf.setLength(seekPos);
			raf.seek(seekPos);
			// The stream writes through the RandomAccessFile's own descriptor, so it starts at the
			// position seek just set.
			return new FileOutputStream(raf.getFD());
		} catch (IOException e) {
			try {
				raf.close();
			} catch (IOException ignored) {
			}
			// The IOException is rethrown as FileNotFoundException, so this overload declares the
			// same exception as the other open variants.
			throw new FileNotFoundException(e.toString());
		}
	}

	public static FileOutputStream openOutputStream(File file, boolean append) throws FileNotFoundException {
		return open(file, append);
	}
}
