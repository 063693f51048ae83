/*
 * Launches AssetActivity against the local backend and checks what it shows and which screens its
 * buttons start. With no extras it shows a default asset, episode 5 of asset 123; rowNames reads
 * the URL list through its adapter.
 */
package com.allavel.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.allavel.R;
import com.allavel.TestSupport;
import com.allavel.other.CheckInActivity;
import com.allavel.user.UserForVideoActivity;
import com.allavel.user.UserLoginActivity;
import com.allavel.user.UserService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class AssetActivityTest {

	/**
	 * The backend is started once for the class, as every test here loads the asset from it.
	 */
	@BeforeClass
	public static void backend() {
		Backend.start();
	}

	@Test
	public void launcherShowsTheDefaultAssetAndItsSortedUrls() {
		AssetActivity activity = Robolectric.buildActivity(AssetActivity.class).setup().get();

		assertEquals("测试剧 第5集", ((TextView) activity.findViewById(R.id.asset_name)).getText().toString());
		assertTrue(activity.findViewById(R.id.remoteControlPanel_btn).isShown());
		// Rows hold the mp4 URL twice, then the two flv rows, and the webpage URL last.
		assertEquals(Arrays.asList("mp4,http://localhost:18080/video/media/ep5.mp4",
				"mp4,http://localhost:18080/video/media/ep5.mp4", "flv,http://localhost:18080/video/flv/ep5.flv",
				"flv超清,http://localhost:18080/video/flv/ep5.flv", "http://localhost:18080/video/page/ep5.html"),
				rowNames((ListView) activity.findViewById(R.id.asset_urls)));
	}

	@Test
	public void buttonsOpenTheCheckInsAndTheAccountOrTheLogin() {
		// Logging in first gives the check-in intent a username to pass on.
		TestSupport.login("bob", "bob123");
		AssetActivity activity = Robolectric.buildActivity(AssetActivity.class).setup().get();
		activity.findViewById(R.id.checkin_btn).performClick();
		Intent checkIn = shadowOf(activity).getNextStartedActivity();
		assertEquals(CheckInActivity.class.getName(), checkIn.getComponent().getClassName());
		assertEquals(123, checkIn.getLongExtra("assetid", 0));
		assertEquals(5, checkIn.getLongExtra("itemid", 0));
		// The asset key joins asset id and item id with an underscore: 123 and 5 give "123_5".
		assertEquals("123_5", checkIn.getStringExtra("assetKey"));
		assertEquals("测试剧 第5集", checkIn.getStringExtra("assetname"));
		assertEquals("bob", checkIn.getStringExtra("username"));

		activity.findViewById(R.id.account_btn).performClick();
		assertEquals(UserForVideoActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// After logout the same account button leads to the login screen instead of the account
		// screen.
		UserService.getInstance().logout(activity.getApplication());
		activity.findViewById(R.id.account_btn).performClick();
		assertEquals(UserLoginActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Each row view is built straight from the adapter, so the rows can be read without any layout
	 * pass.
	 */
	static List<String> rowNames(ListView list) {
		ListAdapter adapter = list.getAdapter();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++)
			names.add(((TextView) adapter.getView(i, null, list).findViewById(R.id.url_name)).getText().toString());
		return names;
	}
}
