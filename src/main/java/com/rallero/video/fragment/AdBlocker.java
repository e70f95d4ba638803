package com.rallero.video.fragment;

import android.webkit.WebView;

/**
 * Hides ad blocks of a loaded page by running a script in it.
 */
final class AdBlocker {

	/** Elements whose id or class starts with "ad_" / "ad-", the usual marks of ad slots. */
	private static final String AD_SELECTOR = "[id^=ad_],[id^=ad-],[class^=ad_],[class^=ad-],[class*=' ad_'],[class*=' ad-']";

	static void blockAds(WebView view) {
		view.loadUrl("javascript:(function(){var l=document.querySelectorAll(\"" + AD_SELECTOR + "\");"
				+ "for(var i=0;i<l.length;i++)l[i].style.display='none';})()");
	}

	/** Sohu's pages mark their ad slots the same way. */
	static void blockSohuAds(WebView view) {
		blockAds(view);
	}

	/** Funshion's pages mark their ad slots the same way. */
	static void blockFunshionAds(WebView view) {
		blockAds(view);
	}
}
