package com.brametix.util;

public class Utils {

	/**
	 * True for null or a text that is blank after trim, which also drops control characters such
	 * as NUL.
	 */
	public static boolean isEmpty(String text) {
		return text == null || text.trim().isEmpty();
	}

	public static boolean isNotEmpty(String text) {
		return !isEmpty(text);
	}
}
