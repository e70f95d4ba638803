/*
 * Runnable that hands a parse result to WebViewFragment.onVideoParsed, but only when the result is
 * null or isVideoUrl rejects its url.
 */
package com.rallero.video.fragment;

import com.rallero.video.parser.model.CrackInfo;

class CrackInfoTask implements Runnable {
	private final WebViewFragment fragment;
	private final CrackInfo crackInfo;
	CrackInfoTask(WebViewFragment fragment, CrackInfo crackInfo) {
		this.fragment = fragment;
		this.crackInfo = crackInfo;
	}

	@Override
	public void run() {
		if (crackInfo == null || !WebViewFragment.isVideoUrl(fragment, crackInfo.url)) {
			WebViewFragment.onVideoParsed(fragment, crackInfo);
		}
	}
}
