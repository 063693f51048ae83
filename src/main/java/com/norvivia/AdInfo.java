package com.norvivia;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One ad as the ad service describes it. data holds the downloaded file until it is cached.
 */
public class AdInfo {
	static class Config {
		/** A fraction: 1.0 shows the page at 100%. */
		double scale = 1.0;
	}

	static class Share {
		/** "none" or the name of a share target; a banner shows its share button otherwise. */
		String type;
	}

	static class Tracking {
		List<String> impressionUrls = new ArrayList<String>();
		List<String> clickUrls = new ArrayList<String>();
	}

	String url;
	String fileName;
	/** Where a click on the ad leads. */
	String link;
	byte[] data;
	Config config = new Config();
	Share share;
	/** "type": "banner" or "fullscreen". */
	Map<String, String> attributes = new HashMap<String, String>();
	Tracking tracking = new Tracking();

	public String getUrl() {
		return url;
	}

	public String getFileName() {
		return fileName;
	}

	public Config getConfig() {
		return config;
	}
}
