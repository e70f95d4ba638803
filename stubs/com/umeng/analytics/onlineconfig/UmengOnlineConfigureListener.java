// Stand-in for Umeng's online-config callback type; with no config server it is never called.
package com.umeng.analytics.onlineconfig;

import org.json.JSONObject;

public interface UmengOnlineConfigureListener {
	void onDataReceived(JSONObject data);
}
