package com.rallero.video.settings;

import android.media.MediaMetadataRetriever;

/**
 * Media facts for the local-video scan and its thumbnails.
 */
final class ImageCacheHelper {

	/** Thumbnails come from LibVLC when set, otherwise from Vitamio's ThumbnailUtils. */
	static boolean useLibVlc = false;

	/** The duration of a video file in milliseconds. */
	static long getDuration(String path) throws Exception {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(path);
			return Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
		} finally {
			retriever.release();
		}
	}
}
