package com.rallero.video.fragment;

import android.database.ContentObserver;
import android.os.Handler;

/**
 * Reloads the local-video list whenever the media_local rows change.
 */
final class LocalMediaObserver extends ContentObserver {
	final MediaLocalFragment fragment;

	LocalMediaObserver(MediaLocalFragment fragment, Handler handler) {
		super(handler);
		this.fragment = fragment;
	}

	@Override
	public void onChange(boolean selfChange) {
		fragment.scheduleRefresh();
	}
}
