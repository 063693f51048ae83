/*
 * Makes one ad request for a NorviViaAdView and reports the outcome as a status code. fetchAd adds
 * the view's space, app id and test flag to the common SDK parameters, parses the JSON answer into
 * an AdInfo, and downloads the ad file only when MySharedPreferences has no local copy. It then
 * puts the AdInfo into NorviViaAdView.adCache under the space id. Every step blocks on network
 * I/O, with 10-second timeouts.
 */
package com.norvivia;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the ad for a view's space id: asks the ad service for its description, reuses the cached
 * file or downloads and caches it, and puts the ad into NorviViaAdView.adCache.
 */
class AdLoader {
	/** The ad service (the ad stand-in of the backend replacement on this machine). */
	static final String AD_URL = "http://localhost:18080/ad/get";

	// The codes AdRefreshTask switches on.
	static final int NO_SERVICE = 0;
	static final int NO_AD = 1;
	static final int BAD_ANSWER = 3;
	static final int NO_FILE = 5;
	static final int READY = 6;
	static final int TOO_LARGE = 8;

	private final NorviViaAdView view;

	AdLoader(NorviViaAdView view) {
		this.view = view;
	}

	int fetchAd() {
		Map<String, String> params = AdUtils.getRequestParams();
		params.put("space", view.spaceId);
		if (view.appId != null) {
			params.put("app", view.appId);
		}
		params.put("test", view.testMode ? "1" : "0");
		byte[] answer;
		try {
			// An I/O error, or a status other than 200 or 404, gives NO_SERVICE. A 404 comes back
			// as null and gives NO_AD.
			answer = get(AdUtils.buildUrl(AD_URL, params));
		} catch (IOException e) {
			return NO_SERVICE;
		}
		if (answer == null) {
			return NO_AD;
		}
		AdInfo info;
		try {
			// Any parse failure gives BAD_ANSWER, including a missing url, fileName or type, since
			// getString throws for those.
			info = parse(new String(answer, "UTF-8"));
		} catch (Exception e) {
			return BAD_ANSWER;
		}
		MySharedPreferences msp = new MySharedPreferences();
		// With a local copy present the download is skipped, and info.data stays null.
		if (!msp.hasLocalResource(view, info)) {
			try {
				info.data = get(info.getUrl());
			} catch (IOException e) {
				// A failed download is handled like a 404 and ends as NO_FILE.
				info.data = null;
			}
			if (info.data == null) {
				return NO_FILE;
			}
			// The size is checked before anything is written to the cache.
			if (!msp.hasEnoughMemory(info.data.length)) {
				return TOO_LARGE;
			}
			if (!msp.cacheAd(view, info)) {
				return NO_FILE;
			}
		}
		// This is reached only when a local copy exists or has just been cached.
		NorviViaAdView.adCache.put(view.spaceId, info);
		return READY;
	}

	private static AdInfo parse(String text) throws JSONException {
		JSONObject jo = new JSONObject(text);
		AdInfo info = new AdInfo();
		info.url = jo.getString("url");
		info.fileName = jo.getString("fileName");
		// Without a link the field is null, and AdBannerView then ignores clicks.
		info.link = jo.optString("link", null);
		info.attributes.put("type", jo.getString("type"));
		// A missing scale falls back to 1.0, which is 100%.
		info.config.scale = jo.optDouble("scale", 1.0);
		if (jo.has("share")) {
			info.share = new AdInfo.Share();
			info.share.type = jo.getString("share");
		}
		JSONArray a = jo.optJSONArray("impressionUrls");
		// Both tracking arrays are optional, and a missing one adds no URLs.
		for (int i = 0; a != null && i < a.length(); i++) {
			info.tracking.impressionUrls.add(a.getString(i));
		}
		a = jo.optJSONArray("clickUrls");
		for (int i = 0; a != null && i < a.length(); i++) {
			info.tracking.clickUrls.add(a.getString(i));
		}
		return info;
	}

	/**
	 * The body of a 200 answer, null for a 404; other answers throw.
	 */
	private static byte[] get(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// 10000 ms each for connecting and for reading.
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(10000);
		try {
			int status = conn.getResponseCode();
			if (status == HttpURLConnection.HTTP_NOT_FOUND) {
				return null;
			}
			if (status != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + status + " from " + url);
			}
			InputStream in = conn.getInputStream();
			try {
				return AdUtils.readAll(in);
			} finally {
				in.close();
			}
		} finally {
			// The connection is released after reading and also when a status throws.
			conn.disconnect();
		}
	}
}
