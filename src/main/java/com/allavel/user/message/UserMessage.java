package com.allavel.user.message;

/**
 * One short message, as the backend sends it and as the table user_message keeps it.
 * type 0 is a message between two users, 1 a broadcast; status 0 unread, 1 read.
 */
public class UserMessage {
	private long id;
	private int type;
	private int status;
	private String fromusername;
	private String tousername;
	private String content;
	private String date;

	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public String getFromusername() {
		return fromusername;
	}
	public void setFromusername(String fromusername) {
		this.fromusername = fromusername;
	}
	public String getTousername() {
		return tousername;
	}
	public void setTousername(String tousername) {
		this.tousername = tousername;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public String getDate() {
		return date;
	}
	public void setDate(String date) {
		this.date = date;
	}
}
