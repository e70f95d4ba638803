// Stand-in for Tencent GDT's banner ad view (the ad SDK and its ad server can't be had here): an
// empty view that keeps its settings, shows nothing and loads nothing.
package com.qq.e.ads.banner;

import android.app.Activity;
import android.widget.FrameLayout;

public class BannerView extends FrameLayout {
	private int refreshSeconds;
	private boolean showClose;
	private BannerADListener listener;

	public BannerView(Activity activity, ADSize size, String appId, String posId) {
		super(activity);
	}

	public void setRefresh(int seconds) {
		refreshSeconds = seconds;
	}

	public void setShowClose(boolean show) {
		showClose = show;
	}

	public void setADListener(BannerADListener listener) {
		this.listener = listener;
	}

	/** No ad server can be reached, so nothing is loaded and the listener hears nothing. */
	public void loadAD() {
	}

	/** Nothing was loaded or scheduled, so there is nothing to stop. */
	public void destroy() {
	}
}
