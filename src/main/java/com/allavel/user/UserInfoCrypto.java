package com.allavel.user;

import android.util.Base64;

import java.nio.charset.Charset;

/**
 * The wrapping of the message protocol's JSON: Base64 of the UTF-8 text, both ways.
 */
public class UserInfoCrypto {
	private static final Charset UTF8 = Charset.forName("UTF-8");

	public static String encrypt(String s) {
		if (s == null) return null;
		return Base64.encodeToString(s.getBytes(UTF8), Base64.NO_WRAP);
	}

	public static String decrypt(String s) {
		if (s == null) return null;
		return new String(Base64.decode(s.trim(), Base64.NO_WRAP), UTF8);
	}
}
