/*
 * Keeps a single shared client for one microblog service, takes it through a request-token,
 * verifier and access-token handshake, and then posts messages with an optional image and follows
 * other users. init must run first, because the token, login and user-id methods call the client
 * directly. The token setters also work before init: they keep a copy in fields, and update and
 * createFriendship push those copies into the client before each call. Results are plain strings,
 * where "ok" means success and null means no client or a failed call.
 */
package com.allavel.user.share;

import android.os.Environment;
import android.util.Log;

import com.allavel.user.ShareContent;
import com.allavel.user.ShareService;

import java.util.List;

import qq.QQWeibo;

import weibo4j.Comment;
import weibo4j.Status;

public class QQWeiboService extends ShareService {

	/**
	 * Created eagerly; the constructor is private, so getInstance is the only way to obtain this
	 * object.
	 */
	private static QQWeiboService ourInstance = new QQWeiboService();

	private QQWeibo qq;

	private String verify;

	private String access_token;

	private String access_token_secret;

	private String userId;

	private static String TAG = "QQWeiboService";

	public String getUserId() {
		// Refreshes the cached id from the client on every call, so init must already have run.
		userId = qq.getUserCode();
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setVerify(String verify) {
		this.verify = verify;
	}

	private QQWeiboService() {

	}

	public String getVerify() {
		return verify;
	}

	public void init(String customKey, String customSecret) {
		// Replaces any earlier client; token copies already held in the fields stay and are pushed
		// into the new client on the next update or createFriendship.
		qq = new QQWeibo(customKey, customSecret);
	}

	public String getRequestToken() {
		String result;
		try {
			result = qq.getRequestToken();
		} catch (Exception e) {
			e.printStackTrace();
			result = null;
		}
		return result;
	}

	/**
	 * Saves the verifier and has the client exchange it; the resulting tokens are then read
	 * through getAccess_token and getAccess_token_secret.
	 */
	public void getAccessToken(String verify) {

		this.verify = verify;
		qq.getAccessToken(verify);
	}

	public static ShareService getInstance() {
		return ourInstance;
	}

	public String getAccess_token() {
		this.access_token = qq.getAccess_token();
		return qq.getAccess_token();
	}

	public String getAccess_token_secret() {
		this.access_token_secret = qq.getAccess_token_secret();
		return qq.getAccess_token_secret();
	}

	public void setAccess_token(String access_token) {
		if (qq != null) {
			this.qq.setAccess_token(access_token);
		}
		this.access_token = access_token;
	}

	public void setAccess_token_secret(String access_token_secret) {
		if (qq != null) {
			this.qq.setAccess_token_secret(access_token_secret);
		}
		this.access_token_secret = access_token_secret;
	}

	@Override
	public String login(String username, String password) {
		String result;
		if (qq.getAccess_token() != null
				&& qq.getAccess_token_secret() != null) {
			result = "";
		} else {
			result = null;
		}
		return result;
	}

	@Override
	public String update(String userid, String password, ShareContent msg) {
		String result;
		if (qq == null) {
			result = null;
		} else {
			Log.v(TAG, msg.getContent() + " " + msg.getImageurl());
			// Gives null when the message has no image URL or the download fails, so the post goes
			// out as text only.
			String imagePathName = getImageFile(msg.getImageurl());

			// Overwrites the client's tokens with the field copies, which come from the setters or
			// from the last getter call.
			if (qq != null)
				qq.setAccess_token(this.access_token);
			if (qq != null)
				qq.setAccess_token_secret(this.access_token_secret);
			Log.v(TAG, "getCustomKey=" + qq.getCustomKey());
			if (qq.publishMsg(msg.getContent(), imagePathName)) {
				result = "ok";
			} else {
				result = "failed";
			}
		}

		return result;
	}

	private String getImageFile(String filename) {
		String result;
		if (filename == null) {
			result = null;
		} else {
			// Every call writes to this same external-storage file, so each download replaces the
			// previous image.
			String imagePath = Environment.getExternalStorageDirectory()
					+ "/kuaishou" + "/kuaishoupostertemp.jpg";
			Log.v(TAG, "downloadFile path=" + imagePath);
			if (downloadFile(filename, imagePath) == null) {
				result = null;
			} else {
				result = imagePath;
			}
		}
		return result;
	}

	@Override
	public String createFriend(String userid, String password, String targetId) {
		String result;
		if (qq == null) {
			result = null;
		} else {
			Log.v(TAG, "createFriend destUserId=" + targetId);
			if (qq.createfriends(targetId)) {
				result = "ok";
			} else {
				result = null;
			}
		}
		return result;
	}

	@Override
	public String createFriendship(String targetUserid, String userid,
			String password) {
		String result;
		if (qq == null) {
			result = null;
		} else {
			qq.setAccess_token(this.access_token);
			qq.setAccess_token_secret(this.access_token_secret);
			Log.v(TAG, "getCustomKey =" + qq.getCustomKey());
			Log.v(TAG, "createFriend targetUserid=" + targetUserid);
			if (qq.createfriends(targetUserid)) {
				result = "ok";
			} else {
				result = null;
			}
		}

		return result;

	}

	@Override
	public Comment updateComment(String comment, String id, String userid,
			String password, int commentLength) {

		return null;
	}

	@Override
	public int transmitBlog(String statusId, String userid, String password,
			String status, int state) {
		return 0;
	}

	@Override
	public List<Comment> getComments(String userid, String password) {

		return null;
	}

	@Override
	public List<Status> getRetweet(String userid, String password) {

		return null;
	}

	@Override
	public String getUserId(String username, String password) {

		return null;
	}
}
