/*
 * Exercises the user account screen: greeting, inbox, logout, and binding, following and
 * registering for Sina and QQ weibo, against the local backend. as restarts the backend and signs
 * in fresh, row builds a list row's button, and clickFor waits for an exact toast text. Rows are
 * rebuilt from the adapter after each step so they show the current binding state.
 */
package com.allavel.user;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.allavel.R;
import com.allavel.TestSupport;
import com.allavel.common.StringUtil;
import com.allavel.common.activity.AssetActivity;
import com.allavel.other.CheckInActivity;
import com.allavel.user.account.UserAccountHelper;
import com.allavel.user.message.UserMessageListActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class UserForVideoActivityTest {

	private final UserService us = UserService.getInstance();

	/**
	 * Logs out first so that each user's sign-in starts clean; passwords follow the pattern user
	 * plus "123".
	 */
	private void as(String user) {
		Backend.start();
		us.logout(RuntimeEnvironment.getApplication());
		TestSupport.login(user, user + "123");
	}

	private static UserForVideoActivity screen() {
		return Robolectric.buildActivity(UserForVideoActivity.class).setup().get();
	}

	private static Button row(UserForVideoActivity a, int position, int id) {
		ListView lv = a.getListView();
		return (Button) lv.getAdapter().getView(position, null, lv).findViewById(id);
	}

	/**
	 * Toasts are reset first so that only the toast caused by this click can match.
	 */
	private static void clickFor(View v, String toast) {
		ShadowToast.reset();
		v.performClick();
		assertTrue(toast, TestSupport.waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast())));
	}

	/**
	 * Row 0 is Sina; its bind button opens a dialog for the account name and password.
	 */
	private static void bindSina(UserForVideoActivity a, String name, String password, String toast) {
		row(a, 0, R.id.user_bind_button).performClick();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.share_username_edit)).setText(name);
		((EditText) d.findViewById(R.id.share_password_edit)).setText(password);
		clickFor(d.getButton(AlertDialog.BUTTON_POSITIVE), toast);
	}

	private static String get(String path) throws Exception {
		return StringUtil.getStringFromURL(Backend.BASE + path);
	}

	@Test
	public void greetsOpensInboxLeavesAndLogsOut() {
		as("hank");
		// The unread count is read from preferences when the screen opens.
		RuntimeEnvironment.getApplication().getSharedPreferences("USER_MESSAGE_SHAREDPREFERENCES", 0).edit()
				.putString("INBOX_MESSAGE_COUNT", "3").commit();
		UserForVideoActivity a = screen();
		assertEquals("您好!hank", ((TextView) a.findViewById(R.id.usernamedesc)).getText().toString());
		assertEquals("我有3条新的短消息", ((Button) a.findViewById(R.id.mymessage_btn)).getText().toString());
		a.findViewById(R.id.mymessage_btn).performClick();
		assertEquals(UserMessageListActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		a.findViewById(R.id.logout_back_button).performClick();
		assertTrue(a.isFinishing());
		// Logging out clears both the username and the stored account.
		clickFor(screen().findViewById(R.id.logout_button), a.getString(R.string.str_logout_ok));
		assertEquals("", us.getUsername());
		assertNull(UserAccountHelper.getInstance().getAccount(a));
	}

	@Test
	public void bindsSinaRefusesItToAnotherUserAndUnbinds() {
		as("erin");
		UserForVideoActivity a = screen();
		// A blank password is refused with the login failure message.
		bindSina(a, "erin_sina", " ", a.getString(R.string.str_login_failed_msg));
		bindSina(a, "erin_sina", "erin456", "绑定成功!");
		// A successful binding restarts the account screen, and the button text then offers
		// unbinding.
		assertEquals(UserForVideoActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertEquals("取消新浪微博绑定", row(screen(), 0, R.id.user_bind_button).getText().toString());
		as("frank");
		// An account already bound to erin cannot be bound to frank.
		bindSina(screen(), "erin_sina", "erin456", "您绑定的新浪微博用户已经被绑定过,绑定失败 !");
		as("erin");
		Button bind = row(screen(), 0, R.id.user_bind_button);
		// Unbinding flips the button text back and removes the share.
		clickFor(bind, "取消绑定成功");
		assertEquals("我要绑定新浪微博", bind.getText().toString());
		assertFalse(us.isHasThisShare(1, a));
	}

	@Test
	public void followsTheAppAccountAndOffersRegistering() throws Exception {
		as("gina");
		UserForVideoActivity a = screen();
		assertEquals(1, us.binding(1, "新浪微博", "gina_sina", "gina456", a, null, null).getResultcode());
		clickFor(row(screen(), 0, R.id.user_createfriends_button), "您关注了快手新浪微博");
		// The follow goes through the backend, so its record is polled until it appears.
		assertTrue(TestSupport.waitFor(() -> {
			try {
				return get("/weibo/follows?type=1&name=gina_sina").equals("kuaishou\n");
			} catch (Exception e) {
				return false;
			}
		}));
		assertEquals(1, us.unbinding("gina_sina", "gina456", 1, a).getResultcode());
		a = screen();
		// Once unbound, the same button opens a dialog with the Sina registration page.
		row(a, 0, R.id.user_createfriends_button).performClick();
		WebView wv = (WebView) ShadowDialog.getLatestDialog().findViewById(R.id.sinaWeibo);
		assertEquals(a.getString(R.string.sina_reg_url), shadowOf(wv).getLastLoadedUrl());
		Matcher sms = Pattern.compile("sms:(\\d+)").matcher(get("/weibo/register"));
		assertTrue(sms.find());
		SinaRegActivity reg = Robolectric.buildActivity(SinaRegActivity.class).setup().get();
		WebView regView = (WebView) reg.findViewById(R.id.sinaWeibo);
		// An sms link is handled by the client itself, which starts an SMS intent addressed to the
		// number.
		assertTrue(shadowOf(regView).getWebViewClient().shouldOverrideUrlLoading(regView, sms.group()));
		Intent sent = shadowOf(reg).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sent.getAction());
		assertEquals(sms.group(1), sent.getStringExtra("address"));
	}

	@Test
	public void bindsQQThroughTheTokenStepsAndPublishesWithImage() throws Exception {
		as("hank");
		UserForVideoActivity a = screen();
		// Two rows: Sina at 0, QQ at 1.
		assertEquals(2, a.getListAdapter().getCount());
		assertEquals("我要绑定腾讯微博", row(a, 1, R.id.user_bind_button).getText().toString());
		assertEquals("注册腾讯微博用户", row(a, 1, R.id.user_createfriends_button).getText().toString());
		// Registering for QQ first requires a QQ binding.
		clickFor(row(a, 1, R.id.user_createfriends_button), "请先绑定腾讯微博");
		row(a, 1, R.id.user_bind_button).performClick();
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(WeiboWebViewActivity.class.getName(), intent.getComponent().getClassName());
		WeiboWebViewActivity w = Robolectric.buildActivity(WeiboWebViewActivity.class, intent).setup().get();
		WebView wv = (WebView) w.findViewById(R.id.weiboWebView);
		// The client loads the authorization URL after fetching a token, hence the wait.
		assertTrue(TestSupport.waitFor(() -> shadowOf(wv).getLastLoadedUrl() != null));
		// the user signs in on QQ's page, which goes on to a URL with the verifier
		HttpURLConnection c = (HttpURLConnection) new URL(shadowOf(wv).getLastLoadedUrl() + "&name=hank_qq&password=hank789").openConnection();
		// Redirects are not followed so the Location header holding the verifier URL can be read.
		c.setInstanceFollowRedirects(false);
		String verified = c.getHeaderField("Location");
		ShadowToast.reset();
		// The client catches the verifier URL and finishes the binding.
		assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, verified));
		assertTrue(TestSupport.waitFor(() -> "绑定成功!".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals("取消腾讯微博绑定", row(screen(), 1, R.id.user_bind_button).getText().toString());

		// a check-in from the launcher, shared to the bound QQ account
		AssetActivity launcher = Robolectric.buildActivity(AssetActivity.class).setup().get();
		launcher.findViewById(R.id.checkin_btn).performClick();
		CheckInActivity checkIn = Robolectric.buildActivity(CheckInActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
		((CheckBox) checkIn.findViewById(R.id.checkin_qqweibo_cbox)).setChecked(true);
		((EditText) checkIn.findViewById(R.id.checkin_content)).setText("不错");
		clickFor(checkIn.findViewById(R.id.checkin_submitbtn), "签到成功");
		// The status for the bound QQ account carries the asset name and the comment.
		assertTrue(get("/weibo/statuses?type=2&name=hank_qq").contains("短评了<测试剧 第5集> [ 不错 ]"));

		String image = Backend.BASE + "/video/media/poster.jpg";
		assertEquals("ok", ShareFactory.getInstance().send(new ShareContent("看剧", image), us.getShareObject(2)));
		int size = new URL(image).openStream().readAllBytes().length;
		// An image share is logged with its text and the image's size in bytes.
		assertTrue(get("/weibo/statuses?type=2&name=hank_qq").endsWith("\n看剧\t" + size + " bytes\n"));
		// Unbinding QQ removes its share object.
		clickFor(row(screen(), 1, R.id.user_bind_button), "取消绑定成功");
		assertFalse(us.isHasThisShare(2, a));
	}
}
