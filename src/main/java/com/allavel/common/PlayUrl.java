package com.allavel.common;

/**
 * One play address of an asset: the site's resource code, the URL and its hd level.
 */
public class PlayUrl {
	private String resourcecode;
	private String url;
	private int hd;

	public PlayUrl(String resourcecode, String url, int hd) {
		this.resourcecode = resourcecode;
		this.url = url;
		this.hd = hd;
	}

	public String getResourcecode() {
		return resourcecode;
	}

	public String getUrl() {
		return url;
	}

	public int getHd() {
		return hd;
	}
}
