package com.allavel.user;

/**
 * One share service the user can bind (type 1 Sina weibo, 2 QQ weibo) and, once bound, the account
 * it is bound to. For QQ the account is held as its access token and token secret.
 */
public class ShareObject {

	private int sharetype;

	private String sharename;

	private String shareusername;

	private String sharepassword;

	public ShareObject(String name, int type) {
		this.sharename = name;
		this.sharetype = type;
	}

	public int getSharetype() {
		return sharetype;
	}

	public void setSharetype(int sharetype) {
		this.sharetype = sharetype;
	}

	public String getSharename() {
		return sharename;
	}

	public void setSharename(String sharename) {
		this.sharename = sharename;
	}

	public String getShareusername() {
		return shareusername;
	}

	public void setShareusername(String shareusername) {
		this.shareusername = shareusername;
	}

	public String getSharepassword() {
		return sharepassword;
	}

	public void setSharepassword(String sharepassword) {
		this.sharepassword = sharepassword;
	}
}
