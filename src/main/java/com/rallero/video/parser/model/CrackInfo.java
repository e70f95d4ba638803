package com.rallero.video.parser.model;

/**
 * A video found on a web page: the URL to play or download it from, and its title when known.
 */
public class CrackInfo {
	public String url;
	public String title;
}
