/*
 * Sends GET requests in the background, one after another, for each URL passed to execute; results
 * are ignored.
 */
package com.valdelio.ebooksystem_jiaoshizige.statistics;

import android.os.AsyncTask;

import com.valdelio.ebooksystem_jiaoshizige.utils.WebUtil;

/**
 * Sends one statistics URL in the background; the answer is ignored.
 */
public class StatisticsAsyncTask extends AsyncTask<String, Void, Void> {

	@Override
	protected Void doInBackground(String... urls) {
		for (String url : urls) {
			WebUtil.httpGet(url);
		}
		return null;
	}
}
