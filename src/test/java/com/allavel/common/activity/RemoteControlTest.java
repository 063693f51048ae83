package com.allavel.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.widget.ListView;
import android.widget.Spinner;

import com.allavel.R;
import com.allavel.TestSupport;
import com.allavel.common.StringUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class RemoteControlTest {

	private AssetActivity activity;

	@Before
	public void launch() {
		Backend.start();
		activity = Robolectric.buildActivity(AssetActivity.class).setup().get();
	}

	private AlertDialog openPanel() {
		ShadowAlertDialog.reset();
		ShadowToast.reset();
		activity.findViewById(R.id.remoteControlPanel_btn).performClick();
		// the loading message is an AlertDialog too
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
				|| ShadowToast.getTextOfLatestToast() != null);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private void push() {
		ShadowToast.reset();
		ListView list = (ListView) activity.findViewById(R.id.asset_urls);
		list.getAdapter().getView(0, null, list).findViewById(R.id.url_push).performClick();
		TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
	}

	@Test
	public void panelSavesTheChosenMachineAndPushTypeAndThePushReachesIt() throws Exception {
		TestSupport.login("alice", "alice123");
		AlertDialog panel = openPanel();
		Spinner machines = (Spinner) panel.findViewById(R.id.machineSelect_spn);
		assertEquals(2, machines.getCount());
		machines.setSelection(1);
		machines.getOnItemSelectedListener().onItemSelected(machines, null, 1, 1);
		Spinner pushtype = (Spinner) panel.findViewById(R.id.pushtype_spn);
		pushtype.setSelection(1);
		pushtype.getOnItemSelectedListener().onItemSelected(pushtype, null, 1, 1);

		push();
		assertEquals("已推送到KS-200", ShadowToast.getTextOfLatestToast());
		String pushes = StringUtil.getStringFromURL(Backend.BASE + "/remote/pushes?mac=00:11:22:33:44:02");
		assertTrue(pushes, pushes.startsWith("00:11:22:33:44:02\t1\t2\thttp://localhost:18080/video/media/ep5.mp4\t测试剧 第5集"));

		push();
		assertEquals(activity.getString(R.string.push_repeat_label), ShadowToast.getTextOfLatestToast());

		// the panel opened again starts at the saved machine
		assertEquals(1, ((Spinner) openPanel().findViewById(R.id.machineSelect_spn)).getSelectedItemPosition());
	}

	@Test
	public void userWithoutMachinesGetsTheErrorAndNobodyLoggedInTheLoginPrompt() {
		TestSupport.login("gina", "gina123");
		openPanel();
		assertEquals(activity.getString(R.string.machinelist_error_label), ShadowToast.getTextOfLatestToast());

		com.allavel.user.UserService.getInstance().logout(activity.getApplication());
		AlertDialog prompt = openPanel();
		assertNotNull(prompt);
		assertEquals(activity.getString(R.string.str_please_login),
				org.robolectric.Shadows.shadowOf(prompt).getTitle().toString());
	}
}
