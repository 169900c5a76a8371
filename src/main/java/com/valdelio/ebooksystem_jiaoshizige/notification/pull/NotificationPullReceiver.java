/*
 * Receives the app's pull broadcasts and dispatches them by action. Only the pull action does
 * work; the screen and network handlers just log. A pull runs on a new thread: it fetches JSON
 * from the pull URL, keeps its title and content in fields, and then, if content was found, posts
 * a notification that opens MainTabActivity.
 */
package com.valdelio.ebooksystem_jiaoshizige.notification.pull;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.valdelio.ebooksystem_jiaoshizige.R;
import com.valdelio.ebooksystem_jiaoshizige.main.ui.MainTabActivity;
import com.valdelio.ebooksystem_jiaoshizige.utils.WebUtil;

import org.json.JSONObject;

public class NotificationPullReceiver extends BroadcastReceiver {

	private static final String TAG = NotificationPullReceiver.class.getSimpleName();

	/**
	 * Actions other than the four below are ignored.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		String receiverAction = intent.getAction();
		if ("com.valdelio.ebooksystem_jiaoshizige.service.notification.receiver.newwork_change".equals(receiverAction)) {
			onNetworkStateChange(context, intent);
		} else if ("com.valdelio.ebooksystem_jiaoshizige.service.notification.receiver.screen_off".equals(receiverAction)) {
			onScreenOff(context, intent);
		} else if ("com.valdelio.ebooksystem_jiaoshizige.service.notification.receiver.screen_on".equals(receiverAction)) {
			onScreenOn(context, intent);
		} else if ("com.valdelio.ebooksystem_jiaoshizige.service.notification.receiver.pull".equals(receiverAction)) {
			onPull(context, intent);
		}
	}

	public void onNetworkStateChange(Context context, Intent intent) {
		Log.d(TAG, "[onNetworkStateChange] begin...");
	}

	public void onScreenOff(Context context, Intent intent) {
		Log.d(TAG, "[onScreenOff] begin...");
	}

	public void onScreenOn(Context context, Intent intent) {
		Log.d(TAG, "[onScreenOn] begin...");
	}

	public void onPull(final Context context, final Intent intent) {
		Log.d(TAG, "[onPull] begin...");
		// The pull is a network call: it runs off the main thread, and the broadcast stays open
		// until the notification is shown.
		final PendingResult result = goAsync();
		// Fetching and showing run in sequence on this one thread, so the fields are written
		// before they are read.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					tryPullNotification(context, intent);
					showNotification(context);
				} finally {
					// Calling finish in finally ends the async broadcast even if either step
					// throws.
					result.finish();
				}
			}
		}).start();
	}

	/**
	 * Instance state shared between tryPullNotification and showNotification; null means there is
	 * nothing to show.
	 */
	private String notificationTitle = null;
	private String notificationContent = null;

	/**
	 * Keeps the pending notification's title and content; both stay null when there is none (an
	 * empty object, an empty answer or an error).
	 */
	private void tryPullNotification(Context context, Intent intent) {
		try {
			JSONObject json = new JSONObject(WebUtil.httpGet(NotificationPullConfig.PULL_URL));
			// optString gives an empty string for a missing key, so {"title":"A"} yields title "A"
			// and content "". The notification is then still shown, with empty text.
			if (json.has("title") || json.has("content")) {
				notificationTitle = json.optString("title");
				notificationContent = json.optString("content");
			}
		} catch (Exception e) {
			Log.d(TAG, "[tryPullNotification] nothing pulled: " + e);
		}
	}

	private void showNotification(Context context) {

		// Only content is checked, because both fields start null and are always set together.
		if(notificationContent != null)  {

			Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.msg);
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
					.setSmallIcon(R.drawable.ic_launcher)
					.setLargeIcon(largeIcon)
					.setContentTitle(notificationTitle)
					.setContentText(notificationContent)
					.setContentInfo("Content Info")
					.setSubText("我勒个去");
			builder.setTicker("New message");
			builder.setNumber(12);


			// Tapping removes the notification and opens MainTabActivity through the PendingIntent
			// below.
			builder.setAutoCancel(true);
			Intent resultIntent = new Intent(context, MainTabActivity.class);


			PendingIntent resultPendingIntent =
					PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			builder.setContentIntent(resultPendingIntent);

			NotificationManager notificationManager =
					(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			// With the fixed id 0, each new pull replaces the notification already shown instead
			// of adding another.
			notificationManager.notify(0, builder.build());

		}

	}
}
