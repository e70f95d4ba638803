package com.rallero.video.hot;

import android.content.Context;
import android.preference.PreferenceManager;

import com.rallero.video.R;
import com.rallero.video.app.GlobalApp;
import com.rallero.video.parser.soku.SokuDetailInfo;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * The home tab's hot list: where it is fetched from, and the last list fetched, kept for when the
 * server can't be reached. The list is a JSON array of videos, each in the form
 * SokuDetailInfo.doHotParse reads.
 */
public final class HotListCache {
	/** Default-preference key of the hot list's address; unset, the string resource hot_list_url is used. */
	public static final String KEY_URL = "hot_list_url";
	private static final String PREFS = "hot_list";
	private static final String KEY_LIST = "list";

	public static String getUrl() {
		return PreferenceManager.getDefaultSharedPreferences(GlobalApp.appContext).getString(KEY_URL,
				GlobalApp.appContext.getString(R.string.hot_list_url));
	}

	/**
	 * Returns the last list fetched, or null when none was kept.
	 */
	public static List<SokuDetailInfo> getCachedList() throws JSONException {
		String json = GlobalApp.appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_LIST, null);
		if (json == null) {
			return null;
		}
		return parse(new JSONArray(json));
	}

	public static void save(JSONArray list) {
		GlobalApp.appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
				.putString(KEY_LIST, list.toString()).apply();
	}

	public static List<SokuDetailInfo> parse(JSONArray list) throws JSONException {
		List<SokuDetailInfo> videos = new ArrayList<SokuDetailInfo>();
		for (int i = 0; i < list.length(); i++) {
			SokuDetailInfo info = new SokuDetailInfo();
			SokuDetailInfo.doHotParse(info, list.getJSONObject(i));
			videos.add(info);
		}
		return videos;
	}
}
