package com.valdelio.ebooksystem_jiaoshizige.data.mtdownloader.utils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetUtil {

	private static final int MAX_REDIRECTS = 5;

	/**
	 * The URL the file is served from, after the server's redirects.
	 */
	public static String getRealDownloadUrl(String url, int expectSize) throws IOException {
		String current = url;
		for (int i = 0; i < MAX_REDIRECTS; i++) {
			HttpURLConnection conn = (HttpURLConnection) new URL(current).openConnection();
			try {
				conn.setInstanceFollowRedirects(false);
				conn.setRequestMethod("HEAD");
				int code = conn.getResponseCode();
				String location = conn.getHeaderField("Location");
				if ((code == 301 || code == 302 || code == 303 || code == 307) && location != null) {
					current = new URL(new URL(current), location).toString();
				} else {
					return current;
				}
			} finally {
				conn.disconnect();
			}
		}
		return current;
	}
}
