package com.norvivia;

import static com.norvivia.AdTestSupport.count;
import static com.norvivia.AdTestSupport.find;
import static com.norvivia.AdTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;

import com.norvivia.AdView.NorviViaAdListener.NorviViaEventCode;

import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class NorviViaBannerTest {
	private Activity activity;
	private NorviViaAdView view;
	private final List<NorviViaEventCode> events = new CopyOnWriteArrayList<NorviViaEventCode>();

	@Before
	public void setUp() {
		Backend.start();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		if (view != null)
			view.onWindowVisibilityChanged(View.GONE); // as when the window goes: no refresh outlives the test
	}

	private void adView(String space) {
		view = new NorviViaAdView(activity, NorviViaAdType.BANNER, space);
		view.setNorviViaAdListener((v, code) -> events.add(code));
		activity.setContentView(view);
		view.downloadAd();
	}

	@Test
	public void bannerShowsCachedAdAndPings() throws Exception {
		int impressions = count("impression", "1001");
		int clicks = count("click", "1001");
		adView("1001");
		assertTrue(waitFor(() -> events.contains(NorviViaEventCode.adDownloadFinish)));
		assertEquals(NorviViaEventCode.startDownloadAd, events.get(0));
		assertTrue(AdUtils.fileExists(AdUtils.getInstance().getStoragePath(activity), "ad1001.html"));
		assertNotNull(find(view, ImageButton.class)); // share type "weibo"
		AdBannerView banner = find(view, AdBannerView.class);
		assertTrue(shadowOf(banner).getLastLoadedUrl().endsWith("/ad1001.html"));
		assertEquals(View.GONE, view.getVisibility());
		shadowOf(banner).getWebViewClient().onPageFinished(banner, shadowOf(banner).getLastLoadedUrl());
		assertEquals(View.VISIBLE, view.getVisibility());
		assertTrue(waitFor(() -> count("impression", "1001") == impressions + 1));

		banner.performClick();
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("http://127.0.0.1:18080/ad/landing?space=1001", open.getDataString());
		assertTrue(waitFor(() -> count("click", "1001") == clicks + 1));

		view.playFullscreenAd();
		ShadowLooper.idleMainLooper();
		assertEquals(NorviViaEventCode.adTypeError, events.get(events.size() - 1));

		// Hiding the window releases the refresh threads; showing it again schedules a new refresh.
		ScheduledExecutorService refresh = view.adScheduler;
		view.onWindowVisibilityChanged(View.GONE);
		assertTrue(refresh.isShutdown());
		view.onWindowVisibilityChanged(View.VISIBLE);
		assertFalse(view.adScheduler.isShutdown());
	}

	@Test
	public void unknownSpaceReportsNoAd() throws Exception {
		adView("9999");
		assertTrue(waitFor(() -> events.contains(NorviViaEventCode.downloadError1)));
		assertEquals(View.GONE, view.getVisibility());
	}
}
