/*
 * Small string helpers for server fields in which a missing value arrives as the text "null".
 */
package com.selridex.mydating.util;

public class StringUtility {
	public static String stringNullFilter(String _str) {
		return (_str.equalsIgnoreCase("null") || _str.length() < 1) ? "" : _str;
	}

	/**
	 * Any string longer than one character becomes "0", so "12" gives "0", while "" and single
	 * characters pass through unchanged.
	 */
	public static String sexNullFilter(String _str) {
		return (_str.equalsIgnoreCase("null") || _str.length() > 1) ? "0"
				: _str;
	}

	/**
	 * Replaces literal, non-overlapping matches from left to right, so replacing "aa" in "aaa"
	 * with "b" gives "ba". A null source or an empty pattern gives "".
	 */
	public static String replaceAll(String source, String pattern,
			String replace) {
		if (source == null)
			return "";

		if (pattern.length() <= 0)
			return "";
		final int len = pattern.length();
		int found = -1;
		int start = 0;

		StringBuffer sb = new StringBuffer();

		while ((found = source.indexOf(pattern, start)) != -1) {
			sb.append(source.substring(start, found));
			sb.append(replace);
			start = found + len;
		}

		sb.append(source.substring(start));

		return sb.toString();
	}

	/**
	 * The match ignores case; an empty fullString gives false, and so does a null searchedString,
	 * whose exception is caught below.
	 */
	public static boolean contains(String fullString, String searchedString) {
		boolean flag;
		flag = false;
		if (fullString.length() > 0) {
			try {
				if (fullString.toLowerCase().indexOf(searchedString.toLowerCase()) != -1)
					flag = true;
			} catch (Exception exception) {
			}
		}
		return flag;
	}
}
