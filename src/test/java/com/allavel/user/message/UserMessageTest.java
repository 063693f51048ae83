package com.allavel.user.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.allavel.R;
import com.allavel.TestSupport;
import com.allavel.common.activity.AssetActivity;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

/** Short messages against the backend replacement: dave has 2 messages from carol (601, 602) and 1 from erin (603). */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UserMessageTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		Backend.start();
		TestSupport.login("dave", "dave123");
	}

	private static String backend(String query) throws Exception {
		try (InputStream is = new URL(Backend.BASE + "/message/list?" + query).openStream()) {
			return new String(is.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static String text(android.view.View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private UserMessageDetailActivity conversation(String from, int rows) {
		return conversation(new Intent(app, UserMessageDetailActivity.class).putExtra("fromUser", from).putExtra("type", "0"), rows);
	}

	private static UserMessageDetailActivity conversation(Intent i, int rows) {
		UserMessageDetailActivity a = Robolectric.buildActivity(UserMessageDetailActivity.class, i).setup().get();
		assertTrue(TestSupport.waitFor(() -> a.getListAdapter().getCount() == rows));
		return a;
	}

	@Test
	public void a_pollRaisesNotificationWithCount() throws Exception {
		// poll asks at most once a minute, and the singleton may have polled for another test class.
		Field last = UserMessageService.class.getDeclaredField("lastPollTimeStamp");
		last.setAccessible(true);
		last.setLong(UserMessageService.getInstance(), 0);
		// the launcher polls on resume
		Robolectric.buildActivity(AssetActivity.class).setup();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(TestSupport.waitFor(() -> shadowOf(nm).getNotification(9999999) != null));
		Notification n = shadowOf(nm).getNotification(9999999);
		assertEquals("您有3条新短消息", text(n.contentView.apply(app, new FrameLayout(app)), R.id.message_count));
		assertEquals(3, UserMessageService.getInstance().getInboxCount(app));
		assertEquals(UserMessageListActivity.class.getName(),
				shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

		// a name with a space and Chinese characters goes out GBK-encoded
		UserMessageService.getInstance().doPoll(app, "林 小雨");
		n = shadowOf(nm).getNotification(9999999);
		assertEquals("您有1条新短消息", text(n.contentView.apply(app, new FrameLayout(app)), R.id.message_count));
	}

	@Test
	public void b_inboxListsSendersWithCounts() {
		UserMessageListActivity a = Robolectric.buildActivity(UserMessageListActivity.class).setup().get();
		assertTrue(TestSupport.waitFor(() -> a.getListAdapter().getCount() == 2));
		ListView lv = a.getListView();
		assertEquals("carol", text(lv.getAdapter().getView(0, null, lv), R.id.fromusername));
		assertEquals("    共2个消息,有2个未读", text(lv.getAdapter().getView(0, null, lv), R.id.msgcount));
		assertEquals("    共1个消息,有1个未读", text(lv.getAdapter().getView(1, null, lv), R.id.msgcount));
	}

	@Test
	public void c_conversationMarksUnread() throws Exception {
		UserMessageDetailActivity a = conversation("carol", 2);
		ListView lv = a.getListView();
		assertEquals("新一集更新了", text(lv.getAdapter().getView(0, null, lv), R.id.content));
		assertEquals(" (未读)", text(lv.getAdapter().getView(1, null, lv), R.id.msgstatus));
		assertFalse(backend("touser=dave&from=carol").contains("\tcarol\tdave\t0\t"));
	}

	@Test
	public void d_replyReachesBackendShowsAndEmptyIsNotSent() throws Exception {
		UserMessageListActivity inbox = Robolectric.buildActivity(UserMessageListActivity.class).setup().get();
		assertTrue(TestSupport.waitFor(() -> inbox.getListAdapter().getCount() == 2));
		shadowOf(inbox.getListView()).performItemClick(0);
		Intent i = shadowOf(inbox).getNextStartedActivity();
		UserMessageDetailActivity a = conversation(i, 2);
		a.findViewById(R.id.send_button).performClick();
		assertTrue(TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null));
		assertEquals("短信发送败", ShadowToast.getTextOfLatestToast());
		((EditText) a.findViewById(R.id.sendcontent)).setText("收到,谢谢");
		a.findViewById(R.id.send_button).performClick();
		assertTrue(TestSupport.waitFor(() -> "短信发成功".equals(ShadowToast.getTextOfLatestToast())));

		ListView lv = conversation(i, 3).getListView();
		assertEquals("收到,谢谢", text(lv.getAdapter().getView(0, null, lv), R.id.content));
		assertEquals("新一集更新了", text(lv.getAdapter().getView(1, null, lv), R.id.content));
		assertTrue(backend("from=dave").contains("\tdave\tcarol\t0\t收到,谢谢\n"));
	}

	@Test
	public void e_deleteOneThenThreeLeavesNone() throws Exception {
		UserMessageDetailActivity a = conversation("erin", 1);
		a.getListView().getOnItemLongClickListener().onItemLongClick(a.getListView(), null, 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertTrue(TestSupport.waitFor(() -> a.getListAdapter().getCount() == 0));

		UserMessageDetailActivity b = conversation("carol", 3);
		shadowOf(b).clickMenuItem(R.id.menu_msg_delete);
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(d).clickOnItem(0);
		shadowOf(d).clickOnItem(1);
		shadowOf(d).clickOnItem(2);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(TestSupport.waitFor(() -> b.getListAdapter().getCount() == 0));
		assertEquals("", backend("touser=dave"));
		assertEquals(0, new UserMessageSqlLiteHelper(app).query("select * from user_message", new String[0]).size());
	}

	@Test
	public void sqlLiteDeleteTakesCommaList() {
		UserMessageSqlLiteHelper h = new UserMessageSqlLiteHelper(app);
		for (long id : new long[] { 5, 7, 9 }) {
			UserMessage m = new UserMessage();
			m.setId(id);
			h.insert(m);
		}
		h.delete("0,5,9");
		assertEquals(7, h.query("select * from user_message t where t.ID>?", new String[] { "0" }).get(0).getId());
		assertEquals(1, h.query("select * from user_message", new String[0]).size());
	}
}
