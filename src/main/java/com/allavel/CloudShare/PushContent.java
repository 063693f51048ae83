/*
 * Mutable holder of a video's name, its play URL and two integer codes, videoType and type. The
 * ints start at 0 and the strings at null until they are set.
 */
package com.allavel.CloudShare;

public class PushContent {
	private String videoName;
	private String playUrl;
	private int videoType;
	private int type;

	public String getVideoName() {
		return videoName;
	}

	public void setVideoName(String videoName) {
		this.videoName = videoName;
	}

	public String getPlayUrl() {
		return playUrl;
	}

	public void setPlayUrl(String playUrl) {
		this.playUrl = playUrl;
	}

	public int getVideoType() {
		return videoType;
	}

	public void setVideoType(int videoType) {
		this.videoType = videoType;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
}
