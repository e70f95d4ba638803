// Stand-in for Umeng's online-config callback type; com.umeng.a.f calls it with the stored values.
package com.umeng.analytics.onlineconfig;

import org.json.JSONObject;

public interface UmengOnlineConfigureListener {
	void onDataReceived(JSONObject data);
}
