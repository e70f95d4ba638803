package com.rallero.video.player;

import com.meldevik.log.DmLog;

/**
 * Logs an uncaught exception, then hands it to the handler that was in place before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();

	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		DmLog.e("CrashHandler", "uncaught in " + thread.getName() + ": " + android.util.Log.getStackTraceString(throwable));
		if (previous != null && !(previous instanceof CrashHandler)) {
			previous.uncaughtException(thread, throwable);
		}
	}
}
