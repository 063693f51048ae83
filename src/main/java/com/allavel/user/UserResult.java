package com.allavel.user;

/**
 * The backend's answer to a binding or unbinding: 1 done, 2 this share type is bound already,
 * 4 that weibo account is bound by another user, anything else failed.
 */
public class UserResult {

	private int resultcode;

	public UserResult(int resultcode) {
		this.resultcode = resultcode;
	}

	public int getResultcode() {
		return resultcode;
	}
}
