package com.rallero.video.activity;

import com.umeng.analytics.onlineconfig.UmengOnlineConfigureListener;

import org.json.JSONObject;

/**
 * New online configuration can change what the home tabs show (games, ads), so the pages are
 * rebuilt when it arrives.
 */
final class OnlineConfigListener implements UmengOnlineConfigureListener {
	private final MainActivity activity;

	OnlineConfigListener(MainActivity activity) {
		this.activity = activity;
	}

	public void onDataReceived(JSONObject data) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if (!activity.destroyed) {
					activity.pagerAdapter.notifyDataSetChanged();
				}
			}
		});
	}
}
