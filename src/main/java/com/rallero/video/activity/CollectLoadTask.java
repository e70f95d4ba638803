package com.rallero.video.activity;

import com.rallero.video.cache.MediaCacheDao;

import java.util.List;

/**
 * Reads the favourites on the scheduler's thread and hands them to the list on the UI thread.
 */
final class CollectLoadTask implements Runnable {
	private final CollectActivity activity;

	CollectLoadTask(CollectActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		final List items = MediaCacheDao.getInstance(activity).queryAll();
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.collectItems = items;
				activity.adapter.notifyDataSetChanged();
				activity.updateBottomBar();
			}
		});
	}
}
