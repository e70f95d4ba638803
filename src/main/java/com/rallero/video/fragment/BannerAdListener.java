package com.rallero.video.fragment;

import android.view.View;

import com.qq.e.ads.banner.BannerADListener;

/**
 * Shows the home tab's banner space only while the banner has an ad.
 */
final class BannerAdListener implements BannerADListener {
	private final HomeFragment fragment;

	BannerAdListener(HomeFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onADReceiv() {
		fragment.bannerContainer.setVisibility(View.VISIBLE);
	}

	@Override
	public void onNoAD(int errorCode) {
		fragment.bannerContainer.setVisibility(View.GONE);
	}
}
