/*
 * Sorts URLs into webpage, play and download lists by asking a SiteConfigs which site types each
 * URL matches, and tags each entry with a URL_TYPE code. initialize and newInitialize both clear
 * the three lists first, so the getters reflect only the last call. One URL can appear in several
 * lists, or several times in the download list under different types. SiteUrl turns a tagged URL
 * into a label made of its type and host.
 */
package com.allavel.common;

import android.app.Application;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;

public class SiteUrls {

	static String TAG = "SiteUrls";

	ArrayList<SiteUrl> webpageUrls;
	ArrayList<SiteUrl> playUrls;	
	ArrayList<SiteUrl> downloadUrls;
	
	public static final int URL_TYPE_WEBPAGE = 0;
	public static final int URL_TYPE_FLV = 1;
	public static final int URL_TYPE_MP4 = 2;	
	public static final int URL_TYPE_M3U8 = 3;
	public static final int URL_TYPE_FLV_SD = 4; 	//支持flv_sd视频显示的类型代号
	public static final int URL_TYPE_MP4_SD = 5; 	//支持mp4_sd视频显示的类型代号
		
	public SiteUrls() {
		webpageUrls = new ArrayList<SiteUrl>();
		playUrls = new ArrayList<SiteUrl>();
		downloadUrls = new ArrayList<SiteUrl>();		
	}
	
	public ArrayList<SiteUrl> getPlayUrls() {
		return playUrls;
	}

	public ArrayList<SiteUrl> getDownloadUrls() {
		return downloadUrls;
	}
	
	public ArrayList<SiteUrl> getWebpageUrls() {
		return webpageUrls;
	}

	/**
	 * Drops the first host label when the host has at least two dots, so v.example.com gives
	 * example.com. A host with one dot, or a URL that fails to parse, leaves the full sourceUrl.
	 */
	private String getSourceName(String sourceUrl) {
		String sourceName = sourceUrl;
		URI sourceURI = null;
		try {
			sourceURI = new URI(sourceUrl);
		} catch (URISyntaxException e) {
		}
		if (sourceURI != null) {
			String host = sourceURI.getHost();
			int last = host.lastIndexOf('.');
			int first = host.indexOf('.');

			if (last != -1 && first != -1 && first < last) {
				sourceName = host.substring(first + 1);
			}
		}
		Log.v(TAG, "sourceUrl " + sourceUrl + " is at " + sourceName);
		return sourceName;
	}

	public void initialize(ArrayList<String> urls, SiteConfigs siteConfigs,	Application application) {
		webpageUrls.clear();
		downloadUrls.clear();		
		playUrls.clear();
		
		if (siteConfigs == null || urls == null || urls.size() <= 0)
			return;
		
		String filterSites = PreferenceSetting.getSystemConfigFilterSites(application);
		
		for (int i = 0; i < urls.size(); i ++) {
			
			String url = urls.get(i);

			if (siteConfigs.isWebpageSite(url, filterSites)) {
				webpageUrls.add(new SiteUrl(URL_TYPE_WEBPAGE, url));
			}
						
			// An mp4 match goes into both the play and download lists; flv and m3u8 matches go
			// into the download list only.
			if (siteConfigs.isMp4Site(url, filterSites)) {
				playUrls.add(new SiteUrl(URL_TYPE_MP4, url));
				downloadUrls.add(new SiteUrl(URL_TYPE_MP4, url));
			}
			
			if (siteConfigs.isFlvSite(url, filterSites)) {
				downloadUrls.add(new SiteUrl(URL_TYPE_FLV, url));
			}
			
			if (siteConfigs.isM3u8Site(url, filterSites)) {
				downloadUrls.add(new SiteUrl(URL_TYPE_M3U8, url));
			}
		}
	}
	
	/**
	 * Takes PlayUrl entries, so the mp4 test also checks the resource code and hd, and the flv_sd
	 * and mp4_sd tests, which need hd 2, can add the high-definition types. Each URL's download
	 * entries follow the order of the checks.
	 */
	public void newInitialize(ArrayList<PlayUrl> urls, SiteConfigs siteConfigs, Application application) {
		webpageUrls.clear();
		downloadUrls.clear();
		playUrls.clear();
		
		if (siteConfigs == null || urls == null || urls.size() <= 0)
			return;
		
		String filterSites = PreferenceSetting.getSystemConfigFilterSites(application);
		
		for (int i = 0; i < urls.size(); i ++) {
			
			PlayUrl playUrl = urls.get(i);
			String url = playUrl.getUrl();

			if (siteConfigs.isWebpageSite(url, filterSites)) {
				webpageUrls.add(new SiteUrl(URL_TYPE_WEBPAGE, url));
			}

			if (siteConfigs.isMp4Site(playUrl, filterSites)) {
				playUrls.add(new SiteUrl(URL_TYPE_MP4, url));
				downloadUrls.add(new SiteUrl(URL_TYPE_MP4, url));
			}

			if (siteConfigs.isFlvSite(url, filterSites)) {
				downloadUrls.add(new SiteUrl(URL_TYPE_FLV, url));
			}
			
			if (siteConfigs.isFlvSDSite(playUrl, filterSites)) {
				downloadUrls.add(new SiteUrl(URL_TYPE_FLV_SD, url));
			}
			
			if (siteConfigs.isMp4SDSite(playUrl, filterSites)) {
				downloadUrls.add(new SiteUrl(URL_TYPE_MP4_SD, url));
			}
			
			if (siteConfigs.isM3u8Site(url, filterSites)) {
				downloadUrls.add(new SiteUrl(URL_TYPE_M3U8, url));
			}
		}
	}

	public class SiteUrl {
		public int urlType = URL_TYPE_WEBPAGE;
		public String url = null;
		
		public SiteUrl(int urlType, String url) {
			this.urlType = urlType;
			this.url = url;
		}

		public String getDisplayName() {
		
			String displayName = getSourceName(url);	
			
			String txUrlType = null;
			switch(this.urlType) {
				case URL_TYPE_FLV:
					txUrlType = "flv";
					break;
				case URL_TYPE_MP4:
					txUrlType = "mp4";
					break;
				case URL_TYPE_M3U8:
					txUrlType = "m3u8";
					break;
				case URL_TYPE_FLV_SD:
					txUrlType = "flv超清";
					break;
				case URL_TYPE_MP4_SD:
					txUrlType = "mp4超清";
					break;
			}
			
			if (txUrlType != null)
				displayName = txUrlType + "," + displayName;
			
			return displayName;
		}
	}
}
