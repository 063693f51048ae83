/*
 * Drives the remote control panel of AssetActivity: opening it loads the user's machines, choices
 * are saved to preferences, and a push sends the first URL to the chosen machine. openPanel,
 * choose and push are meant to be called in that order, and each test first logs in or out to pick
 * the panel's path. Each test gets a fresh activity, and the backend records pushes so they can be
 * read back over HTTP.
 */
package com.allavel.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.widget.ListView;
import android.widget.Spinner;

import com.allavel.R;
import com.allavel.TestSupport;
import com.allavel.CloudShare.DataInterfaceService;
import com.allavel.common.PreferenceSetting;
import com.allavel.common.StringUtil;
import com.allavel.user.UserLoginActivity;
import com.allavel.user.UserService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class RemoteControlTest {

	/**
	 * Rebuilt before each test so panel state from one test cannot leak into the next.
	 */
	private AssetActivity activity;

	@Before
	public void launch() {
		Backend.start();
		activity = Robolectric.buildActivity(AssetActivity.class).setup().get();
	}

	private AlertDialog openPanel() {
		// Both shadows are reset so that only the dialog or toast raised by this click is waited
		// for.
		ShadowAlertDialog.reset();
		ShadowToast.reset();
		activity.findViewById(R.id.remoteControlPanel_btn).performClick();
		// the loading message is an AlertDialog too
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
				|| ShadowToast.getTextOfLatestToast() != null);
		// This may be the machine panel or the login prompt, depending on who is logged in; after
		// an error toast it is whatever dialog was last shown.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Clicks the push button of the first row, the mp4 URL, and waits for the toast that answers
	 * it.
	 */
	private void push() {
		ShadowToast.reset();
		ListView list = (ListView) activity.findViewById(R.id.asset_urls);
		list.getAdapter().getView(0, null, list).findViewById(R.id.url_push).performClick();
		TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
	}

	/** Picks the machine and push type at those spinner positions. */
	private static void choose(AlertDialog panel, int machine, int pushtype) {
		// Each pair is a spinner id and the position to pick there.
		for (int[] pick : new int[][] { { R.id.machineSelect_spn, machine }, { R.id.pushtype_spn, pushtype } }) {
			Spinner spinner = (Spinner) panel.findViewById(pick[0]);
			spinner.setSelection(pick[1]);
			// The listener is called directly so the choice is saved at once rather than through a
			// later layout pass.
			spinner.getOnItemSelectedListener().onItemSelected(spinner, null, pick[1], pick[1]);
		}
	}

	@Test
	public void panelListsTheUsersMachinesAndSavesEachChoice() {
		TestSupport.login("alice", "alice123");
		AlertDialog panel = openPanel();
		// alice has two machines on the backend.
		assertEquals(2, ((Spinner) panel.findViewById(R.id.machineSelect_spn)).getCount());
		choose(panel, 1, 1);
		String prefs = activity.getString(R.string.remote_control_panel_setting_prefername);
		// The saved machine is stored as JSON; position 1 is the machine whose MAC ends in 02.
		assertEquals("00:11:22:33:44:02", DataInterfaceService.convertJson2MachineInfo(PreferenceSetting.getSharedPreferences(
				activity.getApplication(), prefs, activity.getString(R.string.remote_control_panel_setting_key_machine))).getMac());
		// A default of 2 is passed so that reading 1 proves the push type was really stored.
		assertEquals(1, PreferenceSetting.getSharedPreferences(activity.getApplication(), prefs,
				activity.getString(R.string.remote_control_panel_setting_key_pushtype), 2));
		// opened again, the panel starts at the saved machine
		assertEquals(1, ((Spinner) openPanel().findViewById(R.id.machineSelect_spn)).getSelectedItemPosition());

		TestSupport.login("gina", "gina123");
		openPanel();
		// gina's machine list cannot be loaded, so the panel shows no dialog and answers with an
		// error toast.
		assertEquals(activity.getString(R.string.machinelist_error_label), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pushSendsTheUrlToTheChosenMachineOnce() throws Exception {
		TestSupport.login("alice", "alice123");
		choose(openPanel(), 1, 1);
		push();
		assertEquals("已推送到KS-200", ShadowToast.getTextOfLatestToast());
		String pushes = StringUtil.getStringFromURL(Backend.BASE + "/remote/pushes?mac=00:11:22:33:44:02");
		// The backend logs each push as a tab-separated line starting with the MAC and ending with
		// the URL and the asset name.
		assertTrue(pushes, pushes.startsWith("00:11:22:33:44:02\t1\t2\thttp://localhost:18080/video/media/ep5.mp4\t测试剧 第5集"));
		push();
		// Pushing the same URL again is refused with the repeat message.
		assertEquals(activity.getString(R.string.push_repeat_label), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void nobodyLoggedInIsAskedToLogInAndThenThePanelOpens() {
		UserService.getInstance().logout(activity.getApplication());
		AlertDialog prompt = openPanel();
		// Logged out, the panel button raises a login prompt instead of the panel.
		assertEquals(activity.getString(R.string.str_please_login), shadowOf(prompt).getTitle().toString());
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(UserLoginActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		TestSupport.login("alice", "alice123");
		// Once logged in, the same button opens the panel with alice's two machines.
		assertEquals(2, ((Spinner) openPanel().findViewById(R.id.machineSelect_spn)).getCount());
	}
}
