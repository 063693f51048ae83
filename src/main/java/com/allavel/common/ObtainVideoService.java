/*
 * Asks the backend's /video/refresh endpoint for a page's play URLs and collects the reply's
 * "urls" array into a VideoUrl. Any failure, from the network to a missing key, comes out as one
 * KSException that carries the cause's text.
 */
package com.allavel.common;

import android.app.Application;

import com.allavel.R;
import com.allavel.common.entity.VideoUrl;

import org.json.JSONArray;
import org.json.JSONObject;

public class ObtainVideoService {

	/**
	 * Fresh play URLs of the page referer, asked of the backend.
	 */
	public static VideoUrl getVideoUrl(String referer, Application application, int videoType) throws KSException {
		try {
			String url = application.getString(R.string.server_url) + "/video/refresh?referer="
					+ StringUtil.urlEncode(referer) + "&videotype=" + videoType;
			JSONArray urls = new JSONObject(StringUtil.getStringFromURL(url)).getJSONArray("urls");
			VideoUrl videoUrl = new VideoUrl();
			for (int i = 0; i < urls.length(); i++)
				videoUrl.getMediaFileList().add(urls.getString(i));
			return videoUrl;
		} catch (Exception e) {
			throw new KSException("no video urls for " + referer + ": " + e);
		}
	}
}
