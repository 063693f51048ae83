/*
 * Holds only the signed-in user's name, as UserAccountHelper builds it.
 */
package com.allavel.user.account;

/**
 * The signed-in user.
 */
public class UserInfo {

	private String username;

	public UserInfo(String username) {
		this.username = username;
	}

	public String getUsername() {
		return username;
	}
}
