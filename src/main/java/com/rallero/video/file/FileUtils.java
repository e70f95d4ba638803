/*
 * Every method only builds a java.io.File object; none of them touches the filesystem, so the path
 * need not exist.
 */
package com.rallero.video.file;

import java.io.File;

/**
 * Turns paths into File objects for the whole app.
 */
public final class FileUtils {

	public static File getFile(String path) {
		return new File(path);
	}

	public static File getFile(String dir, String name) {
		return new File(dir, name);
	}

	/**
	 * fromPath and toFile both delegate to getFile(path) and give the same result.
	 */
	public static File fromPath(String path) {
		return getFile(path);
	}

	public static File toFile(String path) {
		return getFile(path);
	}

	public static File childOf(File dir, String name) {
		return new File(dir, name);
	}
}
