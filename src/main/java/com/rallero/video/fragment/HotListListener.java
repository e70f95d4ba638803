package com.rallero.video.fragment;

import com.android.volley.Response;
import com.rallero.video.game.DownloadManager;
import com.rallero.video.hot.HotListCache;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.List;

/**
 * Takes the hot list the server sent: keeps it as the cached list and shows it in the home tab.
 */
final class HotListListener implements Response.Listener<JSONArray> {
	private final HomeFragment fragment;

	HotListListener(HomeFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onResponse(JSONArray response) {
		if (fragment.detached) {
			return;
		}
		fragment.isLoading = false;
		fragment.dialog.dismiss();
		List list;
		try {
			list = HotListCache.parse(response);
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		fragment.success = true;
		HotListCache.save(response);
		List games = fragment.showGame ? DownloadManager.getInstance().getGames() : null;
		fragment.listAdapter.setData(list, games);
		fragment.listAdapter.notifyDataSetChanged();
	}
}
