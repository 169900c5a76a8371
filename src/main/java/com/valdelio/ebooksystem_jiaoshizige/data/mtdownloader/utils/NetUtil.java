/*
 * Checks a download URL through the shared DLManager before it is used.
 */
package com.valdelio.ebooksystem_jiaoshizige.data.mtdownloader.utils;

import com.valdelio.ebooksystem_jiaoshizige.app.App;
import com.valdelio.ebooksystem_jiaoshizige.data.mtdownloader.bizs.DLManager;

public class NetUtil {

	/**
	 * The URL to fetch the file from, once the server is seen to serve the expected size (an
	 * expected size of 0 or less is not checked).
	 */
	public static String getRealDownloadUrl(String url, int expectSize) throws DownloadException {
		// A DownloadException from the check reaches the caller; otherwise the URL is returned
		// unchanged.
		DLManager.getInstance(App.getInstance()).checkRemoteSizeValid(expectSize, url);
		return url;
	}
}
