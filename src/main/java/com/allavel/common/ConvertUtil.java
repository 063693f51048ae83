package com.allavel.common;

public class ConvertUtil {

	/**
	 * def for null or blank text, else the trimmed number. Non-numeric text throws
	 * NumberFormatException.
	 */
	public static int NVL(String s, int def) {
		if (s == null || s.trim().length() == 0)
			return def;
		return Integer.parseInt(s.trim());
	}
}
