/*
 * Runs CheckInActivity against the local backend: opening it loads a page of check-ins, submitting
 * posts one and answers with a toast, scrolling loads more, and weibo boxes decide whether the
 * check-in is also shared. open waits for the first page, submit waits for the next toast, and
 * post also waits for the new row, so each step sees the result of the one before. Check-ins
 * persist on the backend within a test, which is why reopening the same asset shows earlier posts.
 */
package com.allavel.other;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView.OnScrollListener;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.allavel.R;
import com.allavel.TestSupport;
import com.allavel.common.StringUtil;
import com.allavel.exchange.entity.CheckIn;
import com.allavel.user.UserLoginActivity;
import com.allavel.user.UserService;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class CheckInActivityTest {

	@Before
	public void setUp() {
		Backend.start();
	}

	/** Opens the check-in screen of asset "id_0" and waits for its first page. */
	private CheckInActivity open(long assetid, String username) {
		// The asset key is built as id_0 to match the item id of 0.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), CheckInActivity.class).putExtra("assetid", assetid)
				.putExtra("itemid", 0L).putExtra("assetname", "Show " + assetid).putExtra("assetcode", "c" + assetid)
				.putExtra("assettype", "1").putExtra("assetKey", assetid + "_0").putExtra("username", username);
		CheckInActivity a = Robolectric.buildActivity(CheckInActivity.class, i).setup().get();
		// The loading indicator turning GONE marks the first page as loaded.
		assertTrue(TestSupport.waitFor(() -> a.findViewById(R.id.loadcheckin).getVisibility() == View.GONE));
		return a;
	}

	private void post(CheckInActivity a, String text) {
		// The row count is taken before submitting so the new row can be detected.
		int n = a.getListAdapter().getCount();
		assertEquals("签到成功", submit(a, text));
		assertTrue(TestSupport.waitFor(() -> a.getListAdapter().getCount() == n + 1));
	}

	private static String text(ListAdapter adapter, int i) {
		return ((CheckIn) adapter.getItem(i)).getText_comments();
	}

	@Test
	public void postedCheckInsShowNewestFirst() {
		CheckInActivity a = open(700, "carol");
		assertEquals(View.VISIBLE, a.findViewById(R.id.loadcheckincontext).getVisibility());
		post(a, "first");
		post(a, "second");
		// The newest post goes to the top of the list.
		assertEquals("second", text(a.getListAdapter(), 0));
		a.findViewById(R.id.hideconent).performClick();
		// The hide button collapses the input area.
		assertEquals(View.GONE, a.findViewById(R.id.hidelinear).getVisibility());

		// A fresh screen for the same asset reloads both posts from the backend.
		CheckInActivity b = open(700, "carol");
		ListView lv = b.getListView();
		assertEquals(2, lv.getAdapter().getCount());
		View row = lv.getAdapter().getView(0, null, lv);
		assertEquals("carol", ((TextView) row.findViewById(R.id.unametx)).getText().toString());
		assertTrue(((TextView) row.findViewById(R.id.checkincreatetime)).getText().toString()
				.matches("\\d{4}-\\d\\d-\\d\\d"));
		assertEquals("second", ((TextView) row.findViewById(R.id.text_comments)).getText().toString());
		assertEquals("first", text(lv.getAdapter(), 1));

		// A blank text is posted and acknowledged, but not listed.
		assertEquals("签到成功", submit(b, "   "));
		assertEquals(2, b.getListAdapter().getCount());
		// The blank post was stored on the backend: a fresh screen lists three check-ins.
		assertEquals(3, open(700, "carol").getListAdapter().getCount());

		// Without the asset's type, code and name the check-in still goes through; a refused post fails.
		Intent bare = new Intent(b, CheckInActivity.class).putExtra("assetid", 704L).putExtra("username", "carol");
		assertEquals("签到成功", submit(Robolectric.buildActivity(CheckInActivity.class, bare).setup().get(), "好"));
		assertEquals(1, open(704, "carol").getListAdapter().getCount());
		// The backend refuses asset -1, so the toast reports failure.
		assertEquals("签到失败", submit(open(-1, "carol"), "x"));
	}

	/** Submits the text and returns the toast that answers it. */
	private String submit(CheckInActivity a, String text) {
		// Toasts are counted rather than reset, so an answer with the same text as an earlier one
		// is still noticed.
		int toasts = ShadowToast.shownToastCount();
		((EditText) a.findViewById(R.id.checkin_content)).setText(text);
		a.findViewById(R.id.checkin_submitbtn).performClick();
		assertTrue(TestSupport.waitFor(() -> ShadowToast.shownToastCount() > toasts));
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void touchScrollAfterTheLastRowLoadsTheNextPage() {
		// Seeds 25 check-ins through the backend directly, where an answer of "0" means accepted.
		for (int i = 0; i < 25; i++) {
			Map<String, Object> p = new HashMap<String, Object>();
			p.put("assetid", 701);
			p.put("itemid", 0);
			p.put("username", "carol");
			p.put("text_comments", "c" + i);
			assertEquals("0", StringUtil.getStringURLtoPost(Backend.BASE + "/checkin/add", p));
		}
		CheckInActivity a = open(701, "carol");
		ListView lv = a.getListView();
		// The first page holds 20 rows, leaving 5 for the next page.
		assertEquals(20, lv.getAdapter().getCount());
		// Android calls onScroll many times in one drag; each call with the last row visible keeps the mark.
		a.onScrollListener.onScroll(lv, 0, 5, 20);
		// Rows 15 to 19 are visible out of 20, so the last row is in view.
		a.onScrollListener.onScroll(lv, 15, 5, 20);
		a.onScrollListener.onScroll(lv, 15, 5, 20);
		// The touch-scroll state change is what triggers loading the next page.
		a.onScrollListener.onScrollStateChanged(lv, OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
		assertTrue(TestSupport.waitFor(() -> lv.getAdapter().getCount() == 25));
		// The full list is newest first: c24 on top and c0 last.
		assertEquals("c24", text(lv.getAdapter(), 0));
		assertEquals("c0", text(lv.getAdapter(), 24));
	}

	@Test
	public void shareNeedsABindingAndReachesTheBoundSinaAccount() throws Exception {
		TestSupport.login("carol", "carol123");
		CheckInActivity a = open(702, "carol");
		CheckBox sina = (CheckBox) a.findViewById(R.id.checkin_sinaweibo_cbox);
		sina.setChecked(true);
		// Without a binding, ticking the Sina box is undone and the box is disabled.
		assertTrue(TestSupport.waitFor(() -> !sina.isEnabled()));
		assertFalse(sina.isChecked());

		// A result code of 1 marks the binding as made.
		assertEquals(1, UserService.getInstance().binding(1, "新浪微博", "carol_sina", "carol456", a, null, null)
				.getResultcode());
		a = open(702, "carol");
		((CheckBox) a.findViewById(R.id.checkin_sinaweibo_cbox)).setChecked(true);
		post(a, "好看");
		String statuses = StringUtil.getStringFromURL(Backend.BASE + "/weibo/statuses?type=1&name=carol_sina");
		// The status carries the asset name and the comment text.
		assertTrue(statuses, statuses.contains("短评了<Show 702> [ 好看 ]"));
		// The ticked box is remembered for the next visit.
		assertTrue(((CheckBox) open(702, "carol").findViewById(R.id.checkin_sinaweibo_cbox)).isChecked());

		// Unbound since: the box starts ticked, and a check-in is refused without a post.
		assertEquals(1, UserService.getInstance().unbinding("carol_sina", "carol456", 1, a).getResultcode());
		CheckInActivity c = open(702, "carol");
		CheckBox box = (CheckBox) c.findViewById(R.id.checkin_sinaweibo_cbox);
		assertTrue(box.isChecked());
		// The refusal unticks and disables the box, no row is added and no new status is posted.
		assertEquals("签到失败,请先绑定新浪微博...", submit(c, "再看"));
		assertFalse(box.isChecked());
		assertFalse(box.isEnabled());
		assertEquals(1, open(702, "carol").getListAdapter().getCount());
		assertEquals(statuses, StringUtil.getStringFromURL(Backend.BASE + "/weibo/statuses?type=1&name=carol_sina"));
	}

	@Test
	public void withoutUsernameTheDialogLeadsToLogin() {
		// With no username in the intent, submitting asks the user to log in.
		CheckInActivity a = open(703, null);
		a.findViewById(R.id.checkin_submitbtn).performClick();
		// A ProgressDialog is also an AlertDialog, so it is excluded to reach the login prompt.
		assertTrue(TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)));
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("您尚未登录,请先登录...", shadowOf(d).getMessage().toString());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The login screen starts only after the dialog's click has been processed, hence the
		// wait.
		assertTrue(TestSupport.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null));
		assertEquals(UserLoginActivity.class.getName(),
				shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}
}
