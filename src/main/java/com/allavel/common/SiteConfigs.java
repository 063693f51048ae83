/*
 * Holds the site configurations and splits them into per-format lists, then answers two kinds of
 * question: whether a URL starts with one of a site's URL prefixes, and which site codes go into a
 * URL-encoded "fq=" filter string. The per-format lists start empty and are only rebuilt by
 * setSiteConfigs, which xmlToSiteConfigs calls at its end, so one of these must run before the
 * lookups. The play and download filter builders, isMp4Site and isFlvSite skip sites named in the
 * string from PreferenceSetting.getSystemConfigFilterSites. siteConfigsToXml and xmlToSiteConfigs
 * carry each site's code, file type and URL prefixes as XML.
 */
package com.allavel.common;

import android.app.Application;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SiteConfigs {

	static String TAG = "SiteConfigs";

	/**
	 * Kept in the order given; isReferer returns the value of the first site that matches, so
	 * order decides the result.
	 */
	ArrayList<Site> siteConfigs;
	/**
	 * Sites whose fileType contains "mp4"; because "mp4_sd" contains "mp4", an mp4_sd site also
	 * lands here, and likewise flv_sd sites land in the flv list.
	 */
	ArrayList<Site> playableSiteConfigs;
	ArrayList<Site> flvSiteConfigs;
	ArrayList<Site> m3u8SiteConfigs;

	ArrayList<Site> flvSDSiteConfigs; // 支持flv_sd的站点配置列表
	ArrayList<Site> mp4SDSiteConfigs; // 支持mp4_sd的站点配置列表

	ArrayList<Site> webpageSiteConfigs;

	public SiteConfigs() {
		siteConfigs = new ArrayList<Site>();
		playableSiteConfigs = new ArrayList<Site>();
		flvSiteConfigs = new ArrayList<Site>();
		m3u8SiteConfigs = new ArrayList<Site>();
		flvSDSiteConfigs = new ArrayList<Site>();
		mp4SDSiteConfigs = new ArrayList<Site>();
		webpageSiteConfigs = new ArrayList<Site>();
	}

	/**
	 * Stores the given list itself, not a copy, and rebuilds every per-format list from it by
	 * substring tests on fileType, so one site can land in several lists: fileType "mp4,flv_sd"
	 * goes into the mp4, flv and flv_sd lists. fileType must be non-null, or contains throws a
	 * NullPointerException.
	 */
	public void setSiteConfigs(ArrayList<Site> siteConfigs) {
		playableSiteConfigs.clear();

		this.siteConfigs = siteConfigs;

		flvSiteConfigs.clear();
		m3u8SiteConfigs.clear();
		flvSDSiteConfigs.clear();
		mp4SDSiteConfigs.clear();
		webpageSiteConfigs.clear();
		for (int i = 0; i < this.siteConfigs.size(); i++) {
			Site site = this.siteConfigs.get(i);

			if (site.fileType.contains("mp4")) {
				this.playableSiteConfigs.add(site);
			}
			if (site.fileType.contains("flv")) {
				this.flvSiteConfigs.add(site);
			}
			if (site.fileType.contains("m3u8")) {
				this.m3u8SiteConfigs.add(site);
			}
			if (site.fileType.contains("flv_sd")) {
				this.flvSDSiteConfigs.add(site);
			}
			if (site.fileType.contains("mp4_sd")) {
				this.mp4SDSiteConfigs.add(site);
			}
			if (site.fileType.contains("webpage")) {
				this.webpageSiteConfigs.add(site);
			}
		}
	}

	/**
	 * CDATA lets characters such as < and & in codes or prefixes pass through unescaped and read
	 * back as plain text.
	 */
	public String cdataText(String text) {
		return "<![CDATA[" + text + "]]>";
	}

	/**
	 * Only code, fileType and urlRules are written, so after a round trip through
	 * xmlToSiteConfigs, name comes back null and referer comes back 0.
	 */
	public String siteConfigsToXml() {

		String xmlString = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
		xmlString += "<DOCUMENT><sites>";

		for (int i = 0; i < siteConfigs.size(); i++) {
			Site site = siteConfigs.get(i);
			xmlString += "<site>";
			xmlString += "<code>" + cdataText(site.code) + "</code>";
			xmlString += "<filetype>" + cdataText(site.fileType) + "</filetype>";
			xmlString += "<urlrules>";
			for (int j = 0; j < site.urlRules.size(); j++) {
				xmlString += "<match>" + cdataText(site.urlRules.get(j))
						+ "</match>";
			}
			xmlString += "</urlrules>";
			xmlString += "</site>";
		}

		xmlString += "</sites></DOCUMENT>";

		return xmlString;
	}

	/**
	 * Reads sites from the XML form siteConfigsToXml writes, and sets them as the configuration.
	 */
	public void xmlToSiteConfigs(String xmlString) throws Exception {
		NodeList siteNodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xmlString.getBytes("UTF-8"))).getElementsByTagName("site");
		ArrayList<Site> sites = new ArrayList<Site>();
		for (int i = 0; i < siteNodes.getLength(); i++) {
			Element siteNode = (Element) siteNodes.item(i);
			Site site = new Site();
			// A site element without a code or filetype child makes item(0) null and the call
			// throws, which aborts the load before setSiteConfigs runs and leaves the previous
			// configuration in place.
			site.code = siteNode.getElementsByTagName("code").item(0).getTextContent();
			site.fileType = siteNode.getElementsByTagName("filetype").item(0).getTextContent();
			// Searches all descendants of this site, so every match element counts, in document
			// order, whether or not it sits inside urlrules.
			NodeList matches = siteNode.getElementsByTagName("match");
			for (int j = 0; j < matches.getLength(); j++) {
				site.urlRules.add(matches.item(j).getTextContent());
			}
			sites.add(site);
		}
		setSiteConfigs(sites);
	}

	/**
	 * Joins the kept playable codes as resourcesCode%3A%28code%29, which decodes to
	 * resourcesCode:(code), with +OR+. For codes a and b the result is
	 * fq=resourcesCode%3A%28a%29+OR+resourcesCode%3A%28b%29; if no code is kept, the result is the
	 * bare fq=.
	 */
	public String getPlaySourcesQueryString(Application application) {

		String fq = "fq=";
		boolean atLeastOne = false;
		String filterSites = PreferenceSetting
				.getSystemConfigFilterSites(application);

		for (int i = 0; i < playableSiteConfigs.size(); i++) {
			Site site = playableSiteConfigs.get(i);
			// A site with several types is skipped only when StringUtil.numberOfStr counts its
			// code in filterSites at least once per type; fileType "mp4,flv" needs a count of 2. A
			// single-type site is skipped when filterSites contains code_type, such as a_mp4.
			if (site.getFileType() != null
					&& site.getFileType().indexOf(",") > -1) {
				String[] fileTypes = site.getFileType().split(",");
				if (fileTypes != null && fileTypes.length > 0) {
					int count = StringUtil.numberOfStr(filterSites,
							site.getCode());
					if (count >= fileTypes.length)
						continue;
				}
			} else {
				if (filterSites != null
						&& filterSites.indexOf(site.getCode() + "_"
								+ site.getFileType()) > -1)
					continue;
			}

			// The first kept site whose code contains openv ends the scan, so no site after it in
			// the list enters the filter.
			if (site.code.contains("openv")) {
				break;
			} else {
				if (atLeastOne) {
					fq += "+OR+resourcesCode%3A%28" + site.code + "%29";
				} else {
					fq += "resourcesCode%3A%28" + site.code + "%29";
					atLeastOne = true;
				}
			}
		}
		Log.v(TAG, "playable sources string is " + fq);
		return fq;
	}

	/**
	 * Selects sites exactly as getPlaySourcesQueryString does, including the stop at openv, but
	 * builds terms on reservedstr2.
	 */
	public String getPlaySourcesQueryStringForShortVideo(
			Application application) {

		String fq = "fq=";
		boolean atLeastOne = false;
		String filterSites = PreferenceSetting
				.getSystemConfigFilterSites(application);

		for (int i = 0; i < playableSiteConfigs.size(); i++) {
			Site site = playableSiteConfigs.get(i);
			if (site.getFileType() != null
					&& site.getFileType().indexOf(",") > -1) {
				String[] fileTypes = site.getFileType().split(",");
				if (fileTypes != null && fileTypes.length > 0) {
					int count = StringUtil.numberOfStr(filterSites,
							site.getCode());
					if (count >= fileTypes.length)
						continue;
				}
			} else {
				if (filterSites != null
						&& filterSites.indexOf(site.getCode() + "_"
								+ site.getFileType()) > -1)
					continue;
			}

			if (site.code.contains("openv")) {
				break;
			} else {
				if (atLeastOne) {
					fq += "+OR+reservedstr2%3A%28" + site.code + "%29";
				} else {
					fq += "reservedstr2%3A%28" + site.code + "%29";
					atLeastOne = true;
				}
			}
		}
		Log.v(TAG, "playable sources string is " + fq);
		return fq;
	}

	/**
	 * Walks every configured site, with the same skipping but no openv stop.
	 */
	public String getDownloadSourcesQueryString(Application application) {

		String fq = "fq=";
		boolean atLeastOne = false;
		String filterSites = PreferenceSetting
				.getSystemConfigFilterSites(application);

		for (int i = 0; i < this.siteConfigs.size(); i++) {
			Site site = siteConfigs.get(i);
			if (site.getFileType() != null
					&& site.getFileType().indexOf(",") > -1) {
				String[] fileTypes = site.getFileType().split(",");
				if (fileTypes != null && fileTypes.length > 0) {
					int count = StringUtil.numberOfStr(filterSites,
							site.getCode());
					if (count >= fileTypes.length)
						continue;
				}
			} else {
				if (filterSites != null
						&& filterSites.indexOf(site.getCode() + "_"
								+ site.getFileType()) > -1)
					continue;
			}

			if (atLeastOne) {
				fq += "+OR+resourcesCode%3A%28" + site.code + "%29";
			} else {
				fq += "resourcesCode%3A%28" + site.code + "%29";
				atLeastOne = true;
			}
		}

		return fq;
	}

	public String getWebpageSourcesQueryString(Application application) {

		String fq = "fq=";
		boolean atLeastOne = false;

		for (int i = 0; i < webpageSiteConfigs.size(); i++) {
			Site site = webpageSiteConfigs.get(i);

			if (atLeastOne) {
				fq += "+OR+resourcesCode%3A%28" + site.code + "%29";
			} else {
				fq += "resourcesCode%3A%28" + site.code + "%29";
				atLeastOne = true;
			}
		}
		return fq;
	}

	/**
	 * Fetches JSON from url and joins the assetkey of each data entry into a parenthesised OR,
	 * followed by totalCount. With keys k1 and k2 and totalCount 7, the result is
	 * fq=(key%3Ak1+OR+key%3Ak2)&totalCount=7.
	 */
	public String getAssetKeys(String url) {
		String fq = "fq=";
		try {
			Log.v(TAG, url);

			String jsonStr = StringUtil.getStringFromURL(url);

			// A null or blank response leaves the bare fq=. An empty data array adds no
			// parentheses but still appends totalCount.
			if (jsonStr != null && jsonStr.trim().length() > 0) {
				JSONObject jsonObj = new JSONObject(jsonStr);
				JSONArray recs = jsonObj.getJSONArray("data");

				Log.v(TAG, recs.length() + "");
				boolean atLeastOne = false;

				for (int i = 0; i < recs.length(); i++) {
					JSONObject jsonRec = (JSONObject) recs.get(i);
					String assetkey = jsonRec.getString("assetkey");

					if (atLeastOne) {
						fq += "+OR+key%3A";
					} else {
						fq += "(key%3A";
						atLeastOne = true;

					}
					fq += assetkey;

					// The closing parenthesis follows the last key only, pairing with the one
					// opened at the first.
					if (i == recs.length() - 1) {
						fq += ")";
					}
				}

				int totalCnt = jsonObj.getInt("totalCount");
				fq += "&totalCount=" + totalCnt;
			}
		} catch (Exception e) {
			Log.v(TAG, e.getMessage());
			// A half-built filter is not returned; a failure gives the bare "fq=" of an empty answer.
			fq = "fq=";
		}

		return fq;
	}

	public boolean isPlayableSite(String url, String filterSites) {

		/* 只获取mp4站点的视频 */
		return isMp4Site(url, filterSites);
	}

	/**
	 * True on the first prefix match among playable sites whose code_mp4 is absent from
	 * filterSites; a null filterSites skips nothing.
	 */
	public boolean isMp4Site(String url, String filterSites) {
		boolean found = false;

		for (int i = 0; i < playableSiteConfigs.size(); i++) {
			Site site = playableSiteConfigs.get(i);
			if (filterSites != null && filterSites.indexOf(site.getCode()
					+ "_mp4") > -1)
				continue;

			for (int j = 0; j < site.urlRules.size(); j++) {
				if (url.startsWith(site.urlRules.get(j))) {
					found = true;
					break;
				}
			}

			if (found)
				break;
		}

		return found;
	}

	public boolean isMp4Site(PlayUrl playUrl, String filterSites) {
		boolean found = false;

		for (int i = 0; i < playableSiteConfigs.size(); i++) {
			Site site = playableSiteConfigs.get(i);
			if (filterSites != null && filterSites.indexOf(site.getCode()
					+ "_mp4") > -1)
				continue;
			// The resource code must equal the site code exactly, case included, so a URL under
			// another site's prefix is not taken.
			if (!playUrl.getResourcecode().equals(site.getCode()))
				continue;

			String url = playUrl.getUrl();
			for (int j = 0; j < site.urlRules.size(); j++) {
				if (url.startsWith(site.urlRules.get(j))) {
					found = true;
					break;
				}
			}

			if (found)
				break;
		}

		// For the two codes below, compared in lower case, a match with hd below 1 is turned into
		// false.
		if (found) {
			String resourcecode = playUrl.getResourcecode().toLowerCase();
			int hd = playUrl.getHd();
			if ("youku".equals(resourcecode)) {
				if (hd < 1)
					return false;
			} else if ("dywang".equals(resourcecode)) {
				if (hd < 1)
					return false;
			}
		}

		return found;
	}

	/**
	 * Only hd exactly 2 can pass; the resource code must then equal an mp4_sd site's code, and the
	 * URL must start with one of that site's prefixes.
	 */
	public boolean isMp4SDSite(PlayUrl playUrl, String filterSites) {

		int hd = playUrl.getHd();
		if (hd == 2) { // 如果有超清版
			for (int i = 0; i < mp4SDSiteConfigs.size(); i++) {
				Site site = mp4SDSiteConfigs.get(i);

				if (playUrl.getResourcecode().equals(site.getCode())) {
					String url = playUrl.getUrl();
					for (int j = 0; j < site.urlRules.size(); j++) {
						if (url.startsWith(site.urlRules.get(j))) {
							return true;
						}
					}
				}
			}
			return false;
		}

		return false;
	}

	public boolean isFlvSite(String url, String filterSites) {
		for (int i = 0; i < this.flvSiteConfigs.size(); i++) {
			Site site = flvSiteConfigs.get(i);
			if (filterSites != null && filterSites.indexOf(site.getCode()
					+ "_flv") > -1)
				continue;

			for (int j = 0; j < site.urlRules.size(); j++) {
				if (url.startsWith(site.urlRules.get(j))) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Applies the isMp4SDSite test to the flv_sd sites.
	 */
	public boolean isFlvSDSite(PlayUrl playUrl, String filterSites) {

		int hd = playUrl.getHd();
		if (hd == 2) { // 如果有超清版
			for (int i = 0; i < flvSDSiteConfigs.size(); i++) {
				Site site = flvSDSiteConfigs.get(i);

				if (playUrl.getResourcecode().equals(site.getCode())) {
					String url = playUrl.getUrl();
					for (int j = 0; j < site.urlRules.size(); j++) {
						if (url.startsWith(site.urlRules.get(j))) {
							return true;
						}
					}
				}
			}
			return false;
		}

		return false;
	}

	public boolean isM3u8Site(String url, String filterSites) {
		for (int i = 0; i < this.m3u8SiteConfigs.size(); i++) {
			Site site = m3u8SiteConfigs.get(i);

			for (int j = 0; j < site.urlRules.size(); j++) {
				if (url.startsWith(site.urlRules.get(j))) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean isWebpageSite(String url, String filterSites) {
		for (int i = 0; i < this.webpageSiteConfigs.size(); i++) {
			Site site = webpageSiteConfigs.get(i);

			for (int j = 0; j < site.urlRules.size(); j++) {
				if (url.startsWith(site.urlRules.get(j))) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean isDownloadableSite(String url, String filterSites) {
		for (int i = 0; i < this.siteConfigs.size(); i++) {
			Site site = siteConfigs.get(i);
			for (int j = 0; j < site.urlRules.size(); j++) {
				if (url.startsWith(site.urlRules.get(j))) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns the referer of the first site, in list order, with a matching prefix; if none
	 * matches, returns 0, the same as a Site's default.
	 */
	public int isReferer(String url) {
		for (int i = 0; i < this.siteConfigs.size(); i++) {
			Site site = siteConfigs.get(i);
			for (int j = 0; j < site.urlRules.size(); j++) {
				if (url.startsWith(site.urlRules.get(j))) {
					return site.referer;
				}
			}
		}
		return 0;
	}

	/**
	 * Returns the live list; changes made through it do not reach the per-format lists until
	 * setSiteConfigs runs again.
	 */
	public ArrayList<Site> getSiteConfigs() {
		return siteConfigs;
	}

	/**
	 * Non-static inner class, so each Site needs an enclosing SiteConfigs; xmlToSiteConfigs
	 * creates them against this.
	 */
	public class Site {
		String code = null;
		String name = null;
		String fileType = null;
		int referer = 0;

		ArrayList<String> urlRules = new ArrayList<String>();

		public String getCode() {
			return code;
		}

		public void setCode(String code) {
			this.code = code;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getFileType() {
			return fileType;
		}

		public void setFileType(String fileType) {
			this.fileType = fileType;
		}

		public int getReferer() {
			return referer;
		}

		public void setReferer(int referer) {
			this.referer = referer;
		}

		public ArrayList<String> getUrlRules() {
			return urlRules;
		}

		public void setUrlRules(ArrayList<String> urlRules) {
			this.urlRules = urlRules;
		}
	}
}
