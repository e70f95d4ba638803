// Stand-in for Tencent GDT's banner size (the ad SDK can't be had here): the one size the app asks for.
package com.qq.e.ads.banner;

public enum ADSize {
	BANNER
}
