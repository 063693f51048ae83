/*
 * Process-wide cache of assets, each fetched from the backend's /video/asset endpoint. getAsset is
 * synchronized and holds the lock during the network call, so a second caller for the same key
 * waits and then finds the first caller's result.
 */
package com.allavel.common;

import android.app.Application;

import com.allavel.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The assets by key ("assetId_itemId"), each kept once fetched from the backend.
 */
public class VideoAssetMap {

	static String TAG = "VideoAssetMap";

	private static VideoAssetMap ourInstance = new VideoAssetMap();

	private Map<String, VideoAsset> assets = new HashMap<String, VideoAsset>();

	public static VideoAssetMap instance() {
		return ourInstance;
	}

	/**
	 * Null when the backend does not know the key or cannot be reached.
	 */
	public synchronized VideoAsset getAsset(String assetKey, String assetType, Application application) {
		VideoAsset asset = assets.get(assetKey);
		// A cache hit returns at once. A null key returns null without a request, since nothing is
		// ever stored under a null key.
		if (asset != null || assetKey == null)
			return asset;
		try {
			String url = application.getString(R.string.server_url) + "/video/asset?key="
					+ StringUtil.urlEncode(assetKey) + "&type=" + StringUtil.urlEncode(String.valueOf(assetType));
			JSONObject json = new JSONObject(StringUtil.getStringFromURL(url));
			asset = new VideoAsset();
			asset.setAssetKey(assetKey);
			asset.setAssetId(json.getLong("assetId"));
			asset.setItemId(json.getLong("itemId"));
			asset.setAssetType(json.getString("assetType"));
			asset.setAssetName(json.getString("assetName"));
			asset.setAssetCode(json.getString("assetCode"));
			asset.setImageUrl(json.getString("imageUrl"));
			asset.setShowTime(json.getString("showTime"));
			asset.setAssetIdX(json.getInt("assetIdX"));
			JSONArray urls = json.getJSONArray("playUrls");
			for (int i = 0; i < urls.length(); i++) {
				JSONObject u = urls.getJSONObject(i);
				asset.getPlayUrls().add(new PlayUrl(u.getString("resourcecode"), u.getString("url"), u.getInt("hd")));
			}
			// The asset is cached only after every field has parsed, so a failed fetch is tried
			// again on the next call.
			assets.put(assetKey, asset);
		} catch (Exception e) {
			Log.v(TAG, "no asset " + assetKey + ": " + e);
		}
		return asset;
	}
}
