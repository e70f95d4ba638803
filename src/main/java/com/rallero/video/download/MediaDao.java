package com.rallero.video.download;

import android.content.ContentValues;
import android.content.Context;

/**
 * Media (history) rows that point at a download keep its id in "did"; a deleted download is let
 * go of there.
 */
public final class MediaDao {
	private static MediaDao instance;
	private final Context context;

	private MediaDao(Context context) {
		this.context = context.getApplicationContext();
	}

	public static synchronized MediaDao getInstance(Context context) {
		if (instance == null)
			instance = new MediaDao(context);
		return instance;
	}

	public void clearDid(long did) {
		ContentValues values = new ContentValues();
		values.putNull("did");
		context.getContentResolver().update(MediaProvider.historyUri, values, "did=?",
				new String[] { String.valueOf(did) });
	}
}
