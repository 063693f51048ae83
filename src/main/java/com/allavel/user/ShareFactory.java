package com.allavel.user;

import android.os.Environment;

import com.allavel.user.share.QQWeiboService;
import com.allavel.user.share.SinaWeiboService;

import java.io.File;

/**
 * Hands a post to the share service of a binding: type 1 Sina weibo, type 2 QQ weibo.
 */
public class ShareFactory {

	/** The app's key and secret with QQ weibo. */
	static final String QQ_CUSTOM_KEY = "kuaishou_qq_key";
	static final String QQ_CUSTOM_SECRET = "kuaishou_qq_secret";

	private static ShareFactory ourInstance = new ShareFactory();

	public static ShareFactory getInstance() {
		return ourInstance;
	}

	private ShareFactory() {
	}

	/**
	 * Posts the content with the bound account.
	 * 
	 * @return the service's reply, empty or null when the post failed
	 */
	public String send(ShareContent shareContent, ShareObject shareObject) {
		ShareService shareService = getShareService(shareObject.getSharetype(), shareObject.getShareusername(),
				shareObject.getSharepassword());
		if (shareService == null)
			return null;
		String reply = shareService.update(shareObject.getShareusername(), shareObject.getSharepassword(),
				shareContent);
		// QQWeiboService answers "failed" for a post that did not go through.
		return "failed".equals(reply) ? null : reply;
	}

	/**
	 * The service of that share type, null for an unknown type. QQ's is made ready for the account
	 * of the given access token and token secret.
	 */
	ShareService getShareService(int type, String shareUser, String sharePassword) {
		if (type == 1)
			return SinaWeiboService.getInstance();
		if (type != 2)
			return null;
		QQWeiboService qqWeiboService = (QQWeiboService) QQWeiboService.getInstance();
		qqWeiboService.init(QQ_CUSTOM_KEY, QQ_CUSTOM_SECRET);
		qqWeiboService.setAccess_token(shareUser);
		qqWeiboService.setAccess_token_secret(sharePassword);
		// QQWeiboService downloads a post's image into this folder.
		new File(Environment.getExternalStorageDirectory(), "kuaishou").mkdirs();
		return qqWeiboService;
	}
}
