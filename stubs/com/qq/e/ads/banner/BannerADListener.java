// Stand-in for Tencent GDT's banner listener (the ad SDK can't be had here): what the SDK reports
// about a banner's ad.
package com.qq.e.ads.banner;

public interface BannerADListener {
	void onADReceiv();

	void onNoAD(int errorCode);
}
