package com.norvivia;

import static com.norvivia.AdTestSupport.count;
import static com.norvivia.AdTestSupport.find;
import static com.norvivia.AdTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.norvivia.AdView.NorviViaAdListener.NorviViaEventCode;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class NorviViaFullscreenTest {
	@Before
	public void setUp() {
		Backend.start();
	}

	@Test
	public void fullscreenAdPlaysOncePerDownload() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		List<NorviViaEventCode> events = new CopyOnWriteArrayList<NorviViaEventCode>();
		NorviViaAdView view = new NorviViaAdView(activity, NorviViaAdType.FULLSCREEN, "2001");
		view.setNorviViaAdListener((v, code) -> events.add(code));
		view.downloadAd();
		assertTrue(waitFor(() -> events.contains(NorviViaEventCode.adDownloadFinish)));

		view.playFullscreenAd();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(FullScreenAdActivity.class.getName(), started.getComponent().getClassName());
		view.playFullscreenAd();
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertTrue(waitFor(() -> events.contains(NorviViaEventCode.downloadError2)));

		int impressions = count("impression", "2001");
		FullScreenAdActivity screen = Robolectric.buildActivity(FullScreenAdActivity.class, started).setup().get();
		assertFalse(screen.isFinishing());
		AdBannerView page = find(screen.getWindow().getDecorView(), AdBannerView.class);
		assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/ad2001.html"));
		assertTrue(waitFor(() -> count("impression", "2001") == impressions + 1));
	}
}
