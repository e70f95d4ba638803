/*
 * Hands the games that DownloadManager.loadGames read, on the main thread, to the home tab's list
 * adapter and redraws the list.
 */
package com.rallero.video.fragment;

import com.rallero.video.game.DownloadItem;
import com.rallero.video.game.DownloadManager;

import java.util.List;

/**
 * Puts the loaded games into the home tab's list.
 */
final class GameListCallback implements DownloadManager.Callback {
	private final HomeFragment fragment;

	GameListCallback(HomeFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onGamesLoaded(List<DownloadItem> games) {
		// A load that finishes after onDetach is dropped, so detached views stay untouched.
		if (fragment.detached) {
			return;
		}
		fragment.listAdapter.setGames(games);
		fragment.listAdapter.notifyDataSetChanged();
	}
}
