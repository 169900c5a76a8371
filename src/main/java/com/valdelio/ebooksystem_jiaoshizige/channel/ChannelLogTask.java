/*
 * Sends the app's channel to a statistics endpoint off the main thread and, when the server
 * answers with a non-empty body, records on the device that the channel was reported; any failure
 * only logs and returns false.
 */
package com.valdelio.ebooksystem_jiaoshizige.channel;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.valdelio.ebooksystem_jiaoshizige.app.AppInfo;
import com.valdelio.ebooksystem_jiaoshizige.utils.DeviceUtil;
import com.valdelio.ebooksystem_jiaoshizige.utils.WebUtil;

import java.net.URLEncoder;

/**
 * Reports the channel the app was installed from, once: after an answer, DeviceUtil.hasChannelLoged
 * turns true.
 */
public class ChannelLogTask extends AsyncTask<Void, Void, Boolean> {

	private final Context context;

	public ChannelLogTask(Activity activity) {
		// Only the application context is kept, so the task, which may run on after the activity
		// is gone, does not hold that activity.
		context = activity.getApplicationContext();
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			String url = "http://stats.collector.example/pv.gif?t=device&k=channel&v="
					+ URLEncoder.encode(AppInfo.channel(context), "UTF-8");
			if (WebUtil.httpGet(url).length() > 0) {
				DeviceUtil.setChannelLoged(context);
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
}
