package com.allavel.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.allavel.R;
import com.allavel.TestSupport;
import com.allavel.common.activity.AssetActivity;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class ThirdPartyVideoPlayerActivityTest {

	private static final String MEDIA = Backend.BASE + "/video/media/";

	@BeforeClass
	public static void backend() {
		Backend.start();
	}

	private static Intent queue(String... urls) {
		Intent intent = new Intent();
		intent.putStringArrayListExtra("urls", new ArrayList<String>(Arrays.asList(urls)));
		return intent;
	}

	/** The player returns with played; the next URL starts once the countdown ends. */
	private static Intent next(ThirdPartyVideoPlayerActivity activity, Intent played) {
		ShadowActivity shadow = shadowOf(activity);
		shadow.receiveResult(played, Activity.RESULT_OK, null);
		TestSupport.waitFor(() -> shadow.peekNextStartedActivity() != null || activity.isFinishing());
		return shadow.getNextStartedActivity();
	}

	@Test
	public void queueHandsEachFinalAddressToThePlayerInTurnThenCloses() {
		ThirdPartyVideoPlayerActivity activity = Robolectric.buildActivity(ThirdPartyVideoPlayerActivity.class,
				queue(MEDIA + "one.mp4", Backend.BASE + "/video/redirect/two.mp4", MEDIA + "three.mp4",
						Backend.BASE + "/video/gone.mp4")).setup().get();
		Intent played = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, played.getAction());
		assertEquals("video/*", played.getType());
		assertEquals(MEDIA + "one.mp4", played.getDataString());

		TextView countdown = (TextView) activity.findViewById(R.id.countdown_label);
		shadowOf(activity).receiveResult(played, Activity.RESULT_OK, null);
		assertTrue(TestSupport.waitFor(() -> "3".equals(countdown.getText().toString())));
		TestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		played = shadowOf(activity).getNextStartedActivity();
		assertEquals(MEDIA + "two.mp4", played.getDataString());
		played = next(activity, played);
		assertEquals(MEDIA + "three.mp4", played.getDataString());
		assertEquals(Integer.valueOf(2), ThirdPartyVideoPlayerActivity.playHis.get(null));
		played = next(activity, played); // an address that does not resolve goes to the player as it is
		assertEquals(Backend.BASE + "/video/gone.mp4", played.getDataString());
		next(activity, played);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void eachLauncherRowPlaysItsUrl() {
		AssetActivity launcher = Robolectric.buildActivity(AssetActivity.class).setup().get();
		ListView rows = (ListView) launcher.findViewById(R.id.asset_urls);
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			TextView name = (TextView) rows.getAdapter().getView(i, null, rows).findViewById(R.id.url_name);
			name.performClick();
			Intent started = shadowOf(launcher).getNextStartedActivity();
			ThirdPartyVideoPlayerActivity player = Robolectric.buildActivity(ThirdPartyVideoPlayerActivity.class, started)
					.setup().get();
			Intent played = shadowOf(player).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, played.getAction());
			assertTrue(name.getText().toString().endsWith(played.getDataString()));
		}
	}

	@Test
	public void expiredListIsFetchedAfreshAndTheQueueGoesOnAtTheSameIndex() {
		Intent intent = queue(MEDIA + "old1.mp4", MEDIA + "old2.mp4", MEDIA + "old3.mp4");
		intent.putExtra("valid", 0);
		intent.putExtra("referer", "http://w.videosite.example/,1,123_5.html");
		ThirdPartyVideoPlayerActivity activity = Robolectric.buildActivity(ThirdPartyVideoPlayerActivity.class, intent)
				.setup().get();
		Intent played = shadowOf(activity).getNextStartedActivity();
		assertEquals(MEDIA + "fresh2.mp4", next(activity, played).getDataString());
	}
}
