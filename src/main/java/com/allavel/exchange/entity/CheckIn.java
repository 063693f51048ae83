/*
 * Mutable record of one check-in: who made it, when, the comment text and the asset it belongs to.
 * Only the user, the time and the comment can be read back; the asset fields can only be set.
 */
package com.allavel.exchange.entity;

/**
 * 签到记录：签到人、签到时间、内容及所属视频
 */
public class CheckIn {
	private String username;
	private String createtime;
	/**
	 * Starts as an empty string rather than null, so a check-in without a comment reads as "".
	 */
	private String text_comments = "";
	private long assetid;
	private long itemid;
	private String assettype;
	private String assetcode;
	private String assetKey;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getCreatetime() {
		return createtime;
	}

	public void setCreatetime(String createtime) {
		this.createtime = createtime;
	}

	public String getText_comments() {
		return text_comments;
	}

	public void setText_comments(String text_comments) {
		this.text_comments = text_comments;
	}

	public void setAssetid(long assetid) {
		this.assetid = assetid;
	}

	public void setItemid(long itemid) {
		this.itemid = itemid;
	}

	public void setAssettype(String assettype) {
		this.assettype = assettype;
	}

	public void setAssetcode(String assetcode) {
		this.assetcode = assetcode;
	}

	public void setAssetKey(String assetKey) {
		this.assetKey = assetKey;
	}
}
