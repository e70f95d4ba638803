package com.rallero.video.player;

/**
 * Small checks and formats for play positions and play URLs.
 */
public class PlayUrlChecker {

	/**
	 * A position in milliseconds as "m:ss" below an hour, "h:mm:ss" from an hour on.
	 */
	public static String formatTime(long millis) {
		long seconds = millis / 1000;
		long hours = seconds / 3600;
		long minutes = seconds / 60 % 60;
		seconds = seconds % 60;
		if (hours > 0) {
			return String.format("%d:%02d:%02d", hours, minutes, seconds);
		}
		return String.format("%d:%02d", minutes, seconds);
	}

	/**
	 * The in-app player opens web (http or https) addresses only.
	 */
	public static boolean canPlay(String url) {
		return url != null && (url.startsWith("http://") || url.startsWith("https://"));
	}
}
