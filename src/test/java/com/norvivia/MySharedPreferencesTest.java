package com.norvivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MySharedPreferencesTest {
	@Test
	public void fullCacheEvictsOldestAds() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED); // the settable budget
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AdUtils.writeInternalFile(activity, "cfg.bin", "{\"useSize\":0}".getBytes()); // an index without its ad array
		NorviViaAdView view = new NorviViaAdView(activity, NorviViaAdType.FULLSCREEN, "cache");
		MySharedPreferences msp = new MySharedPreferences();
		view.setCacheSize(0);
		view.setCacheSize(2049);
		assertEquals(2048 * 1024, msp.getMemory());
		view.setCacheSize(2); // 2048 bytes: two ads of 1000
		try {
			for (String name : new String[] { "a", "b", "c" }) {
				AdInfo ad = new AdInfo();
				ad.url = "http://ads.test/" + name;
				ad.fileName = name + ".html";
				ad.data = new byte[1000];
				assertTrue(msp.cacheAd(view, ad));
			}
		} finally {
			view.setCacheSize(2048);
		}
		JSONObject cfg = msp.getJson(activity);
		JSONArray ads = cfg.getJSONArray("ad");
		assertEquals(2000, cfg.getLong("useSize"));
		assertEquals(2, ads.length());
		assertEquals("b.html", ads.getJSONObject(0).getString("name"));
		assertEquals("c.html", ads.getJSONObject(1).getString("name"));
		String path = AdUtils.getInstance().getStoragePath(activity);
		assertFalse(AdUtils.fileExists(path, "a.html"));
		assertTrue(AdUtils.fileExists(path, "c.html"));
	}
}
