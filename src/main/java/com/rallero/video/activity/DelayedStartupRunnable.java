package com.rallero.video.activity;

/**
 * Deferred startup work: the first-run tip is taken down again after it has been shown for a
 * while.
 */
final class DelayedStartupRunnable implements Runnable {
	private final MainActivity activity;

	DelayedStartupRunnable(MainActivity activity) {
		this.activity = activity;
	}

	public void run() {
		if (!activity.destroyed && activity.tipsPopup != null && activity.tipsPopup.isShowing()) {
			activity.tipsPopup.dismiss();
		}
	}
}
