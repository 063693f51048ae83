/*
 * List of media file URLs, filled through the live list that the getter returns.
 */
package com.allavel.common.entity;

import java.util.ArrayList;

public class VideoUrl {
	private ArrayList<String> mediaFileList = new ArrayList<String>();

	public ArrayList<String> getMediaFileList() {
		return mediaFileList;
	}
}
