package com.rallero.video.download;

import java.io.Serializable;

/**
 * One command for the download service: its type (0 start, 1 pause, 2 cancel, 3 delete, 4 allow
 * mobile, 5 Wi-Fi only, 6 add task, 7 merge scan, 8 network check, 9 download limit, 10 resume all,
 * 11 pause all, 12 pending scan, 13 Wi-Fi only for all), the row ids it acts on and its extras.
 */
public class DmCommand implements Serializable {
	public int type;
	public long[] ids;
	public int urgent;
	public DownloadTask task;
	public int arg;

	public DmCommand(int type) {
		this.type = type;
	}

	public DmCommand(int type, long[] ids) {
		this.type = type;
		this.ids = ids;
	}
}
