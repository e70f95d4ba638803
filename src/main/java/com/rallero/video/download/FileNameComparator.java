package com.rallero.video.download;

import java.util.Comparator;

/**
 * Orders clip files by the clip number their names start with ("2.flv" before "10.flv").
 */
final class FileNameComparator implements Comparator<Object> {
	final FileDownloadManager manager;

	FileNameComparator(FileDownloadManager manager) {
		this.manager = manager;
	}

	@Override
	public int compare(Object a, Object b) {
		int diff = Long.compare(number((String) a), number((String) b));
		return diff != 0 ? diff : ((String) a).compareTo((String) b);
	}

	private static long number(String name) {
		int end = 0;
		while (end < name.length() && Character.isDigit(name.charAt(end)))
			end++;
		return end == 0 ? 0 : Long.parseLong(name.substring(0, end));
	}
}
