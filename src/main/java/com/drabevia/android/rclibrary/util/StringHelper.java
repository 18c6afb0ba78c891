package com.drabevia.android.rclibrary.util;

/**
 * String helpers for building request queries.
 */
public class StringHelper {

	/**
	 * Trims surrounding white space; null gives "".
	 */
	public static String trim(String str) {
		// For example, "  a b  " gives "a b".
		return (str == null ? "" : str.trim());
	}
}
