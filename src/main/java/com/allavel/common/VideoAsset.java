/*
 * Mutable description of one video asset as VideoAssetMap fills it from the backend: its ids,
 * name, code, type, image, key, show time and its PlayUrl entries. Name, code, type and key start
 * as empty strings, while the image URL and show time start as null. CheckInMethods works out the
 * display name.
 */
package com.allavel.common;

import android.app.Application;

import com.allavel.other.CheckInMethods;

import java.util.ArrayList;

public class VideoAsset {
	private long itemId;
	private long assetId;
	private String assetName = "";
	private String assetCode = "";
	private String assetType = "";
	private String imageUrl;
	private String assetKey = "";
	private String showTime;
	private int assetIdX;
	/**
	 * getPlayUrls returns this live list, and VideoAssetMap adds entries through it; there is no
	 * setter.
	 */
	private ArrayList<PlayUrl> playUrls = new ArrayList<PlayUrl>();

	/**
	 * The asset's name, or for an episode without one its series' name with the episode's number.
	 */
	public String getDisplayName(Application application) {
		// Passes null as the second argument to the lookup on CheckInMethods' single instance.
		return CheckInMethods.getInstance().findAssetName(this, null, application);
	}

	public long getItemId() {
		return itemId;
	}

	public void setItemId(long itemId) {
		this.itemId = itemId;
	}

	public long getAssetId() {
		return assetId;
	}

	public void setAssetId(long assetId) {
		this.assetId = assetId;
	}

	public String getAssetName() {
		return assetName;
	}

	public void setAssetName(String assetName) {
		this.assetName = assetName;
	}

	public String getAssetCode() {
		return assetCode;
	}

	public void setAssetCode(String assetCode) {
		this.assetCode = assetCode;
	}

	public String getAssetType() {
		return assetType;
	}

	public void setAssetType(String assetType) {
		this.assetType = assetType;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getAssetKey() {
		return assetKey;
	}

	public void setAssetKey(String assetKey) {
		this.assetKey = assetKey;
	}

	public String getShowTime() {
		return showTime;
	}

	public void setShowTime(String showTime) {
		this.showTime = showTime;
	}

	public int getAssetIdX() {
		return assetIdX;
	}

	public void setAssetIdX(int assetIdX) {
		this.assetIdX = assetIdX;
	}

	public ArrayList<PlayUrl> getPlayUrls() {
		return playUrls;
	}
}
