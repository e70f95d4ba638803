package com.rallero.video.fragment;

import android.app.Activity;

import java.util.List;

/**
 * Loads the plain local videos (fileflag 0) on the fragment's scheduler thread, then shows them on
 * the UI thread.
 */
final class RefreshRunnable implements Runnable {
	final MediaLocalFragment fragment;

	RefreshRunnable(MediaLocalFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void run() {
		final List list = fragment.loadItems("0");
		Activity activity = fragment.getActivity();
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					fragment.items = list;
					fragment.adapter.notifyDataSetChanged();
				}
			});
		}
	}
}
