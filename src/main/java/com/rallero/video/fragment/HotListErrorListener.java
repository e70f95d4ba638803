package com.rallero.video.fragment;

import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * The hot list could not be fetched: the tab keeps what it shows (the cached list, if any), and a
 * later onPageSelected may try again.
 */
final class HotListErrorListener implements Response.ErrorListener {
	private final HomeFragment fragment;

	HotListErrorListener(HomeFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		if (fragment.detached) {
			return;
		}
		fragment.isLoading = false;
		fragment.dialog.dismiss();
	}
}
