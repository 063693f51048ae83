package com.allavel.user.share;

import com.allavel.common.Log;
import com.allavel.common.StringUtil;
import com.allavel.user.ShareContent;
import com.allavel.user.ShareService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import weibo4j.Comment;
import weibo4j.Status;

/**
 * Sina weibo for the share steps, without Sina's SDK: each call posts the account's name and
 * password to the weibo service (on this machine the weibo stand-in of the backend replacement).
 * Replies are empty for an account the service does not know, and null when the call failed.
 */
public class SinaWeiboService extends ShareService {

	private static final String API = "http://localhost:18080/weibo/sina/";

	private static SinaWeiboService ourInstance = new SinaWeiboService();

	private static String TAG = "SinaWeiboService";

	public static ShareService getInstance() {
		return ourInstance;
	}

	private SinaWeiboService() {
	}

	private static Map<String, Object> account(String username, String password) {
		Map<String, Object> parms = new HashMap<String, Object>();
		parms.put("name", username);
		parms.put("password", password);
		return parms;
	}

	private static String call(String method, Map<String, Object> parms) {
		try {
			return StringUtil.getStringURLtoPost(API + method, parms).trim();
		} catch (RuntimeException e) {
			Log.v(TAG, method + " failed: " + e);
			return null;
		}
	}

	/**
	 * The account's id when the name and password are right, else null.
	 */
	@Override
	public String login(String username, String password) {
		String id = call("login", account(username, password));
		return id == null || id.length() == 0 ? null : id;
	}

	@Override
	public String getUserId(String username, String password) {
		return login(username, password);
	}

	/**
	 * Posts the text, and the image URL when there is one; the reply is the new status's id.
	 */
	@Override
	public String update(String username, String password, ShareContent shareContent) {
		Map<String, Object> parms = account(username, password);
		parms.put("status", shareContent.getContent());
		if (shareContent.getImageurl() != null)
			parms.put("pic", shareContent.getImageurl());
		return call("update", parms);
	}

	/**
	 * The account follows sharename; the reply is "ok".
	 */
	@Override
	public String createFriendship(String username, String password, String sharename) {
		Map<String, Object> parms = account(username, password);
		parms.put("target", sharename);
		return call("follow", parms);
	}

	@Override
	public String createFriend(String username, String password, String username2) {
		return createFriendship(username, password, username2);
	}

	@Override
	public int transmitBlog(String username, String password, String comment, String sid, int retcret) {
		return 0;
	}

	@Override
	public List<Status> getRetweet(String username, String password) {
		return null;
	}

	@Override
	public List<Comment> getComments(String username, String password) {
		return null;
	}

	@Override
	public Comment updateComment(String username, String password, String comment, String statusId,
			int commentRet) {
		return null;
	}
}
