/*
 * Removes every repeat of a separator from both ends of a string.
 */
package com.valdelio.ebooksystem_jiaoshizige.utils;

public class StringUtil {

	/**
	 * Strips the separator from the start and the end of the string, as often as it stands there.
	 */
	public static String trim(String str, String separator) {
		// An empty separator returns the string unchanged, because startsWith("") is always true
		// and the loop below would never end.
		if (str == null || separator == null || separator.length() == 0) {
			return str;
		}
		// Example: trim("//a/b//", "/") gives "a/b".
		while (str.startsWith(separator)) {
			str = str.substring(separator.length());
		}
		while (str.endsWith(separator)) {
			str = str.substring(0, str.length() - separator.length());
		}
		return str;
	}
}
