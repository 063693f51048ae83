package com.allavel.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.allavel.R;
import com.allavel.common.Log;
import com.allavel.common.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The signed-in user and the share services bound to that user. Both are kept in memory and in
 * the preferences "KuaiShouUserService" (key "username", and "shares" for the bindings), so the
 * UI thread can read them without asking the backend.
 */
public class UserService {

	private static String TAG = "UserService";

	private static final String PREFERENCES = "KuaiShouUserService";

	private static UserService ourInstance = new UserService();

	private String username = "";

	private ArrayList<ShareObject> shareList = new ArrayList<ShareObject>();

	public static UserService getInstance() {
		return ourInstance;
	}

	private UserService() {
	}

	/**
	 * The signed-in user's name, "" when nobody is signed in.
	 */
	public String getUsername() {
		return username;
	}

	public void login(Context ctx) {
		Intent intent = new Intent(ctx, UserLoginActivity.class);
		if (!(ctx instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(intent);
	}

	/**
	 * Forgets the user and the bindings, and leaves the account screen.
	 */
	public void logout(Context ctx) {
		remember(ctx, "", new ArrayList<ShareObject>());
		back(ctx);
	}

	public void back(Context ctx) {
		if (ctx instanceof Activity)
			((Activity) ctx).finish();
	}

	/**
	 * Signs in with the backend and fetches the user's bindings. Not for the UI thread.
	 * 
	 * @return false when the backend refuses the name and password
	 */
	boolean signIn(String name, String password, Context ctx) throws Exception {
		Map<String, Object> parms = new HashMap<String, Object>();
		parms.put("username", name);
		parms.put("password", password);
		String reply = StringUtil.getStringURLtoPost(ctx.getString(R.string.user_login_url), parms);
		Log.v(TAG, "login " + name + ": " + reply);
		if (!"1".equals(reply.trim()))
			return false;
		String shares = StringUtil.getStringFromURL(StringUtil.replace(
				ctx.getString(R.string.user_bindings_url), "{username}", StringUtil.urlEncode(name)));
		remember(ctx, name, parseShares(shares));
		return true;
	}

	/**
	 * Takes the user and bindings from the preferences.
	 */
	public synchronized void restore(Context ctx) {
		SharedPreferences settings = ctx.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		username = settings.getString("username", "");
		shareList = parseShares(settings.getString("shares", ""));
	}

	private synchronized void remember(Context ctx, String name, ArrayList<ShareObject> shares) {
		username = name;
		shareList = shares;
		StringBuilder lines = new StringBuilder();
		for (ShareObject so : shares)
			lines.append(so.getSharetype()).append('\t').append(so.getSharename()).append('\t')
					.append(so.getShareusername()).append('\t').append(so.getSharepassword()).append('\n');
		ctx.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString("username", name)
				.putString("shares", lines.toString()).commit();
	}

	/**
	 * Bindings one a line: type, share name, share user, share password, split by tabs.
	 */
	private static ArrayList<ShareObject> parseShares(String lines) {
		ArrayList<ShareObject> shares = new ArrayList<ShareObject>();
		for (String line : lines.split("\n")) {
			String[] f = line.split("\t", -1);
			if (f.length < 4)
				continue;
			ShareObject so = new ShareObject(f[1], Integer.parseInt(f[0]));
			so.setShareusername(f[2]);
			so.setSharepassword(f[3]);
			shares.add(so);
		}
		return shares;
	}

	public synchronized ArrayList<ShareObject> getShareList() {
		return new ArrayList<ShareObject>(shareList);
	}

	/**
	 * The user's binding of that share type, or null.
	 */
	public synchronized ShareObject getShareObject(int type) {
		for (ShareObject so : shareList)
			if (so.getSharetype() == type)
				return so;
		return null;
	}

	public boolean isHasThisShare(int type, Context ctx) {
		return getShareObject(type) != null;
	}

	public String getShareName(int type) {
		switch (type) {
		case 1:
			return "新浪微博";
		case 2:
			return "腾讯微博";
		default:
			return "";
		}
	}

	/**
	 * Binds a weibo account of that type to the user: the weibo service must accept it, then the
	 * backend records it (see UserResult). Not for the UI thread; a network failure throws. The
	 * last two parameters are not used.
	 */
	public UserResult binding(int type, String name, String shareUser, String sharePassword, Context ctx,
			String a, String b) {
		ShareService shareService = ShareFactory.getInstance().getShareService(type, shareUser, sharePassword);
		if (shareService == null || shareService.login(shareUser, sharePassword) == null)
			return new UserResult(0);
		Map<String, Object> parms = new HashMap<String, Object>();
		parms.put("username", username);
		parms.put("type", type);
		parms.put("sharename", name);
		parms.put("shareuser", shareUser);
		parms.put("sharepassword", sharePassword);
		UserResult userResult = new UserResult(Integer.parseInt(StringUtil.getStringURLtoPost(
				ctx.getString(R.string.user_bind_url), parms).trim()));
		if (userResult.getResultcode() == 1) {
			ShareObject so = new ShareObject(name, type);
			so.setShareusername(shareUser);
			so.setSharepassword(sharePassword);
			ArrayList<ShareObject> shares = getShareList();
			shares.add(so);
			remember(ctx, username, shares);
		}
		return userResult;
	}

	/**
	 * Removes the user's binding of that type, with the backend and here. Not for the UI thread.
	 */
	public UserResult unbinding(String shareUser, String sharePassword, int type, Context ctx) {
		Map<String, Object> parms = new HashMap<String, Object>();
		parms.put("username", username);
		parms.put("type", type);
		UserResult userResult = new UserResult(Integer.parseInt(StringUtil.getStringURLtoPost(
				ctx.getString(R.string.user_unbind_url), parms).trim()));
		if (userResult.getResultcode() == 1) {
			ArrayList<ShareObject> shares = getShareList();
			shares.remove(getShareObject(type));
			remember(ctx, username, shares);
		}
		return userResult;
	}

	/**
	 * Makes the bound weibo account follow the app's own account (app_weibo_account). On the UI
	 * thread, where Android allows no network, the follow runs on a thread of its own and this
	 * returns "" at once; elsewhere it returns the service's reply, null when it failed.
	 */
	public String createFriendship(final String shareUser, final String sharePassword, final int type,
			final Context ctx) {
		final String appAccount = ctx.getString(R.string.app_weibo_account);
		if (Looper.myLooper() == Looper.getMainLooper()) {
			new Thread() {
				public void run() {
					createFriendship(shareUser, sharePassword, type, ctx);
				}
			}.start();
			return "";
		}
		ShareService shareService = ShareFactory.getInstance().getShareService(type, shareUser, sharePassword);
		if (shareService == null)
			return null;
		// QQWeiboService takes the account to follow first.
		String reply = type == 2 ? shareService.createFriendship(appAccount, shareUser, sharePassword)
				: shareService.createFriendship(shareUser, sharePassword, appAccount);
		Log.v(TAG, "createFriendship " + shareUser + ": " + reply);
		return reply;
	}
}
