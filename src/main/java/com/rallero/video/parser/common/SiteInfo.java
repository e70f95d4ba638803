package com.rallero.video.parser.common;

/**
 * One video site of the sites tab: its id, the name shown for it, the short tag the web page
 * reports for it, the host its pages are on and its mobile home page.
 */
public final class SiteInfo {
	public final int id;
	public final String name;
	public final String tag;
	public final String host;
	public final String url;

	SiteInfo(int id, String name, String tag, String host, String url) {
		this.id = id;
		this.name = name;
		this.tag = tag;
		this.host = host;
		this.url = url;
	}
}
