/*
 * Derives a file name from a URL and makes sure a file exists on disk.
 */
package com.valdelio.ebooksystem_jiaoshizige.data.mtdownloader.utils;

import java.io.File;
import java.io.IOException;

public class FileUtil {

	/**
	 * The last segment of the URL's path, with its leading slash.
	 */
	public static String getFileNameFromUrl(String url) {
		String path = url;
		int query = path.indexOf('?');
		if (query >= 0) {
			path = path.substring(0, query);
		}
		return path.substring(path.lastIndexOf('/'));
	}

	/**
	 * Creates the folder and an empty file if they are absent; an existing file is kept as it is.
	 */
	public static File createFile(String dirPath, String fileName) throws IOException {
		File dir = new File(dirPath);
		dir.mkdirs();
		File file = new File(dir, fileName);
		file.createNewFile();
		return file;
	}
}
