/*
 * Extracts the extension from a file name.
 */
package com.valdelio.ebooksystem_jiaoshizige.utils;

public class FileUtil {

	/**
	 * The part after the last dot, without the dot; "" when there is none.
	 */
	public static String getExtensionName(String fileName) {
		if (fileName == null) {
			return null;
		}
		int dot = fileName.lastIndexOf('.');
		// Example: "a.tar.gz" gives "gz", "name." gives "", and a null name gives null.
		return dot >= 0 ? fileName.substring(dot + 1) : "";
	}
}
