/*
 * Checks how SiteConfigs and SiteUrls turn site rules and the stored site filter into sorted URL
 * lists, Solr-style query strings and an XML form. The filter lives in shared preferences and is
 * read on each call, so each step sets it before calling newInitialize or a query method. The
 * helper sites builds configurations from flat code, file type and URL rule triples.
 */
package com.allavel.common;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class SiteConfigsTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Arguments come in threes, code, file type, URL rule, so the length must be a multiple of
	 * three; each triple becomes one Site with that single rule.
	 */
	private static SiteConfigs sites(String... codeTypeRule) {
		SiteConfigs configs = new SiteConfigs();
		ArrayList<SiteConfigs.Site> list = new ArrayList<SiteConfigs.Site>();
		for (int i = 0; i < codeTypeRule.length; i += 3) {
			SiteConfigs.Site site = configs.new Site();
			site.setCode(codeTypeRule[i]);
			site.setFileType(codeTypeRule[i + 1]);
			site.getUrlRules().add(codeTypeRule[i + 2]);
			list.add(site);
		}
		configs.setSiteConfigs(list);
		return configs;
	}

	private static List<String> names(List<SiteUrls.SiteUrl> urls) {
		List<String> names = new ArrayList<String>();
		for (SiteUrls.SiteUrl url : urls)
			names.add(url.getDisplayName());
		return names;
	}

	/**
	 * The filter is a comma list of code_type pairs, such as "a_mp4", stored in the system config
	 * preferences.
	 */
	private void filter(String filterSites) {
		PreferenceSetting.setSharedPreferences(app, PreferenceSetting.SYSTEM_CONFIG, PreferenceSetting.FILTER_SITES, filterSites);
	}

	@Test
	public void newInitializeSortsUrlsBySiteRulesAndLeavesFilteredSitesOut() {
		SiteConfigs configs = sites("a", "mp4", "http://v.a.com/", "b", "flv_sd", "http://v.b.com/", "c", "webpage",
				"http://www.c.com/");
		ArrayList<PlayUrl> urls = new ArrayList<PlayUrl>(Arrays.asList(new PlayUrl("a", "http://v.a.com/1.mp4", 1),
				new PlayUrl("a", "http://v.a.com/2.mp4", 2), new PlayUrl("b", "http://v.b.com/1.flv", 1),
				new PlayUrl("b", "http://v.b.com/2.flv", 2), new PlayUrl("c", "http://www.c.com/1.html", 0),
				new PlayUrl("c", "http://www.c.com/2.html", 0)));
		SiteUrls siteUrls = new SiteUrls();
		siteUrls.newInitialize(urls, configs, app);
		// Site a's mp4 URLs are the only playable ones; the download list adds site b's flv URLs
		// after them and site c's pages go to the webpage list, each named by type and a shortened
		// host.
		assertEquals(Arrays.asList("mp4,a.com", "mp4,a.com"), names(siteUrls.getPlayUrls()));
		assertEquals(Arrays.asList("mp4,a.com", "mp4,a.com", "flv,b.com", "flv,b.com", "flv超清,b.com"),
				names(siteUrls.getDownloadUrls()));
		assertEquals(Arrays.asList("c.com", "c.com"), names(siteUrls.getWebpageUrls()));

		filter("a_mp4");
		siteUrls.newInitialize(urls, configs, app);
		// Filtering a_mp4 empties the play list and drops a from the downloads as well.
		assertEquals(0, siteUrls.getPlayUrls().size());
		assertEquals(Arrays.asList("flv,b.com", "flv,b.com", "flv超清,b.com"), names(siteUrls.getDownloadUrls()));

		// A new configuration replaces the old one in every list; a URL that is no URI is named whole.
		configs.setSiteConfigs(sites("c", "webpage", "http://www.c.com/").getSiteConfigs());
		urls.add(new PlayUrl("c", "http://www.c.com/my clip.html", 0));
		siteUrls.newInitialize(urls, configs, app);
		// With only site c configured, the a and b URLs now match no site and leave the download
		// list.
		assertEquals(0, siteUrls.getDownloadUrls().size());
		assertEquals(Arrays.asList("c.com", "c.com", "http://www.c.com/my clip.html"), names(siteUrls.getWebpageUrls()));
	}

	@Test
	public void queryStringsSkipFilteredSitesAndStopAtOpenv() {
		SiteConfigs configs = sites("a", "mp4", "http://a/", "b", "mp4,flv", "http://b/", "openv", "mp4", "http://o/",
				"d", "mp4", "http://d/", "w", "webpage", "http://w/");
		filter("b_mp4");
		// b is still listed with only its mp4 type filtered; openv and the sites after it are not
		// part of the play queries.
		assertEquals("fq=resourcesCode%3A%28a%29+OR+resourcesCode%3A%28b%29", configs.getPlaySourcesQueryString(app));
		assertEquals("fq=reservedstr2%3A%28a%29+OR+reservedstr2%3A%28b%29",
				configs.getPlaySourcesQueryStringForShortVideo(app));
		filter("a_mp4,b_mp4,b_flv");
		// With every type of a and b filtered the download query holds openv, d and w, while the
		// webpage query keeps only w.
		assertEquals("fq=resourcesCode%3A%28openv%29+OR+resourcesCode%3A%28d%29+OR+resourcesCode%3A%28w%29",
				configs.getDownloadSourcesQueryString(app));
		assertEquals("fq=resourcesCode%3A%28w%29", configs.getWebpageSourcesQueryString(app));
	}

	@Test
	public void assetKeysComeFromTheBackendAndTheXmlFormReadsBack() throws Exception {
		Backend.start();
		SiteConfigs configs = sites("a", "mp4", "http://a/", "c", "webpage", "http://c/");
		// Keys come from the backend's answer for type 12 and are joined into an OR query followed
		// by their total count, here 2.
		assertEquals("fq=(key%3A456_0+OR+key%3A456_3)&totalCount=2", configs.getAssetKeys(Backend.BASE + "/video/keys?type=12"));

		SiteConfigs read = new SiteConfigs();
		// Round trip: XML written, read into a fresh object and written again must come out the
		// same.
		read.xmlToSiteConfigs(configs.siteConfigsToXml());
		assertEquals(configs.siteConfigsToXml(), read.siteConfigsToXml());
		// isReferer gives the referer value of the site whose rule matches the URL, 3 for site c
		// here, and 0 when no site matches.
		configs.getSiteConfigs().get(1).setReferer(3);
		assertEquals(3, configs.isReferer("http://c/x"));
		assertEquals(0, configs.isReferer("http://z/x"));
	}
}
