package com.allavel.user;

/**
 * A post for a share service: its text and the URL of an image to go with it (may be null).
 */
public class ShareContent {

	private String content;

	private String imageurl;

	public ShareContent(String content, String imageurl) {
		this.content = content;
		this.imageurl = imageurl;
	}

	public String getContent() {
		return content;
	}

	public String getImageurl() {
		return imageurl;
	}
}
