package com.rallero.video.fragment;

import android.os.AsyncTask;

import com.rallero.video.media.MediaItem;
import com.rallero.video.settings.LocalVideoManager;

/**
 * Removes the row of a local video whose file is gone; the file itself is left alone.
 */
final class RemoveMediaTask extends AsyncTask<Void, Void, Void> {
	final MediaLocalFragment fragment;
	private final MediaItem item;

	RemoveMediaTask(MediaLocalFragment fragment, MediaItem item) {
		this.fragment = fragment;
		this.item = item;
	}

	@Override
	protected Void doInBackground(Void... params) {
		LocalVideoManager.getInstance(fragment.context).deleteVideo(item, false);
		return null;
	}
}
