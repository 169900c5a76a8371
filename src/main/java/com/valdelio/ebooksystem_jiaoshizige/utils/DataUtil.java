/*
 * Deletes a path recursively, removing the children of a folder before the folder itself.
 */
package com.valdelio.ebooksystem_jiaoshizige.utils;

import java.io.File;

public class DataUtil {

	/**
	 * Deletes a file, or a folder with all it holds.
	 */
	public static boolean delete(String path) {
		return path != null && delete(new File(path));
	}

	/**
	 * listFiles gives null for a plain file, so only folders recurse. The children's results are
	 * ignored, so the return value reflects only this file or folder.
	 */
	private static boolean delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		return file.delete();
	}
}
