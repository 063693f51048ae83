package com.allavel.user.account;

import android.content.Context;

import com.allavel.user.UserService;

/**
 * The account of the signed-in user, as UserService knows it.
 */
public class UserAccountHelper {

	private static UserAccountHelper ourInstance = new UserAccountHelper();

	public static UserAccountHelper getInstance() {
		return ourInstance;
	}

	private UserAccountHelper() {
	}

	/**
	 * When nobody is signed in in this run, brings back the user of an earlier run from the
	 * preferences.
	 */
	public void init(Context ctx) {
		UserService userService = UserService.getInstance();
		if (userService.getUsername().length() == 0)
			userService.restore(ctx);
	}

	/**
	 * The signed-in user, or null when nobody is.
	 */
	public UserInfo getAccount(Context ctx) {
		init(ctx);
		String username = UserService.getInstance().getUsername();
		return username.length() == 0 ? null : new UserInfo(username);
	}
}
