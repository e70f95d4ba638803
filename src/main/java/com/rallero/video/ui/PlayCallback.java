package com.rallero.video.ui;

import com.rallero.video.parser.soku.SokuDetailInfo;

import java.util.List;

/**
 * What the host of an AlbumView does when an episode is chosen.
 */
public interface PlayCallback {

	/** Download the entry at url; index counts from the first episode (1 = first). */
	void onCrackUrl(String url, String serial, String albumId, String picUrl, String albumName, int index, String sourceType);

	/** Play the page of entries, starting at pos; index counts from the first episode. */
	void onSelectUrlPlay(List<String> urls, List<String> names, SokuDetailInfo info, int pos, int index);
}
