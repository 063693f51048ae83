/*
 * Calls CheckInMethods directly against the local backend: URL templating, paging URLs, weibo
 * binding checks and share codes, and asset names. The helper asset builds a VideoAsset whose ids
 * come from its key, and shares writes carol's bindings into UserService's preferences before
 * restoring them.
 */
package com.allavel.other;

import static org.junit.Assert.*;

import android.app.Application;

import com.allavel.common.VideoAsset;
import com.allavel.user.UserService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class CheckInMethodsTest {

	private final CheckInMethods cm = CheckInMethods.getInstance();
	private Application app;

	@Before
	public void setUp() {
		Backend.start();
		app = RuntimeEnvironment.getApplication();
	}

	/**
	 * The key must be id_item, for example "710_3", since both numbers are parsed from it.
	 */
	private static VideoAsset asset(String key, String type, String name, int x, String showTime) {
		VideoAsset v = new VideoAsset();
		v.setAssetKey(key);
		v.setAssetId(Long.parseLong(key.split("_")[0]));
		v.setItemId(Long.parseLong(key.split("_")[1]));
		v.setAssetType(type);
		v.setAssetName(name);
		v.setAssetIdX(x);
		v.setShowTime(showTime);
		return v;
	}

	/** carol with these bindings (UserService's "shares" lines: type, name, user, password). */
	private void shares(String lines) {
		// The preferences are written first and restore then reloads UserService from them, so the
		// bindings take effect.
		app.getSharedPreferences("KuaiShouUserService", 0).edit().putString("username", "carol")
				.putString("shares", lines).commit();
		UserService.getInstance().restore(app);
	}

	@Test
	public void queryUrlFillsTheTemplateOrGivesEmpty() {
		String t = "u?assetid={assetid}&itemid={itemid}&rows={rows}&start={start}";
		VideoAsset v = asset("710_3", "1", "n", 0, null);
		// Asset 710, item 3, start 40 and 20 rows fill the four placeholders.
		assertEquals("u?assetid=710&itemid=3&rows=20&start=40", cm.QueryUrl(t, v, 40, 20));
		assertEquals("", cm.QueryUrl(t, null, 0, 20));
		assertEquals("", cm.QueryUrl(t, v, -1, 20));
		// A null asset, a negative start, zero rows or a zero asset id each give an empty string.
		assertEquals("", cm.QueryUrl(t, v, 0, 0));
		v.setAssetId(0);
		assertEquals("", cm.QueryUrl(t, v, 0, 20));
	}

	@Test
	public void resultParseurlReplacesAllFromStart() {
		// Everything from start= to the end is replaced, so the rows parameter is dropped too.
		assertEquals("a?q=x&start=30", cm.ResultParseurl("a?q=x&start=20&rows=10", 30));
		// A URL without start gives an empty string.
		assertEquals("", cm.ResultParseurl("a?q=x", 30));
	}

	@Test
	public void bindingChecksAndShareCodes() {
		VideoAsset v = asset("711_0", "1", "Show", 0, null);
		shares("");
		// With no bindings, checkBinding returns 1 and 2 for those types and 0 for type 3.
		assertEquals(1, cm.checkBinding(1));
		assertEquals(2, cm.checkBinding(2));
		assertEquals(0, cm.checkBinding(3));
		assertEquals(0, cm.sendShareWeibo(v, 1, "快手", null));
		// A null asset gives 1 where a real asset gave 0.
		assertEquals(1, cm.sendShareWeibo(null, 1, "快手", null));
		// accounts the weibo stand-in does not know: the post fails
		shares("1\t新浪微博\tnobody_sina\tx\n2\t腾讯微博\tnotoken\tnosecret\n");
		assertEquals(0, cm.checkBinding(1));
		assertEquals(0, cm.checkBinding(2));
		// Posting for the unknown accounts gives codes 8 and 7 for the two types.
		assertEquals(8, cm.sendShareWeibo(v, 1, "快手", null));
		assertEquals(7, cm.sendShareWeibo(v, 2, "快手", null));
	}

	@Test
	public void findAssetNameNamesEpisodesAfterTheirSeries() {
		// A given name is only trimmed.
		assertEquals("Show", cm.findAssetName(asset("712_0", "1", " Show ", 0, null), null, app));
		// A blank name is built from the series and the episode number, with 讲 for type 15 and the
		// show time for type 12.
		assertEquals("测试剧 第5集", cm.findAssetName(asset("123_5", "1", "", 5, null), null, app));
		assertEquals("测试剧 第5讲", cm.findAssetName(asset("123_5", "15", " ", 5, null), null, app));
		assertEquals("每日新闻 第20121003期", cm.findAssetName(asset("456_3", "12", "", 3, "20121003"), null, app));
		assertEquals("", cm.findAssetName(asset("123_5", "10", "", 5, null), null, app));
		// Type 10 and an unknown asset give an empty name.
		assertEquals("", cm.findAssetName(asset("799_1", "1", "", 1, null), null, app));
	}
}
