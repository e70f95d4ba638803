package com.rallero.video.misc;

import com.rallero.video.parser.common.Logger;

/**
 * Events of a download task that no statistics counter holds (type 5: removed with its app).
 */
public final class TaskEvents {

	public static void report(String name, String extra, int type) {
		Logger.info("TaskEvents", "event " + type + " " + name + " " + extra);
	}
}
