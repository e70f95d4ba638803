package com.rallero.video.storage;

/**
 * Holds the storage entry type shared by the storage picker, the local-video scan and the
 * storage labels of local videos.
 */
public class StorageInfo {

	/** One storage root: its path, and whether it is a removable card (not the built-in storage). */
	public static class ScanEntry {
		public String path;
		public boolean external;

		public ScanEntry(String path, boolean external) {
			this.path = path;
			this.external = external;
		}
	}
}
