/*
 * Singleton that starts and stops background notification pulling. start keeps the application
 * context, schedules a repeating pull alarm at the Wi-Fi heartbeat interval and registers a
 * receiver for screen and connectivity changes. stop undoes both in reverse order. The inner
 * receiver only forwards those system events to NotificationPullReceiver, as explicit broadcasts
 * with the app's own action names.
 */
package com.valdelio.ebooksystem_jiaoshizige.notification.pull;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

public class NotificationPullManager {

	/**
	 * Holder idiom: the instance is created on the first getInstance call, and class loading makes
	 * that creation thread-safe.
	 */
	private static class SingletonHolder {
		private static final NotificationPullManager INSTANCE = new NotificationPullManager();
	}

	public static final NotificationPullManager getInstance() {
		return SingletonHolder.INSTANCE;
	}

	public boolean releaseInstance() {
		return true;
	}

	private Context appContext = null;

	private NotificationPullManager() {

	}

	public void start(Context context) {

		// The application context outlives any activity, so the alarm and the receiver stay valid
		// after the caller is gone.
		this.appContext = context.getApplicationContext();

		startPull();
		startInternalReceiver();
	}


	public void stop() {
		stopInternalReceiver();
		stopPull();
	}

	private void startPull() {

		if (appContext != null) {

			NotificationPullAlarmManager.sendBroadcastForPullNotification(
					appContext,
					NotificationPullConfig.HEARTBEAT_TIME_MS_UNDER_WIFI,
					true);
		}
	}

	private void stopPull() {

		if (appContext != null) {
			NotificationPullAlarmManager.cancelBroadcastForPullNotification(appContext);
		}
	}

	private final InternalReceiver internalReceiver = new InternalReceiver();

	private void startInternalReceiver() {

		if (appContext != null && internalReceiver != null) {
			IntentFilter intentFilter = new IntentFilter();
			// Screen on and off broadcasts reach only receivers registered in code, which is why
			// this receiver is registered here.
			intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
			intentFilter.addAction(Intent.ACTION_SCREEN_ON);
			intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			appContext.registerReceiver(internalReceiver, intentFilter);
		}
	}

	private void stopInternalReceiver() {

		if (appContext != null && internalReceiver != null) {
			// unregisterReceiver throws if the receiver is not registered, so each stop must
			// follow a start.
			appContext.unregisterReceiver(internalReceiver);
		}
	}

	class InternalReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Intent pullIntent = new Intent();
			// setClass makes each forward explicit, so only NotificationPullReceiver gets it; any
			// other action is dropped.
			if (Intent.ACTION_SCREEN_OFF.equals(action)) {
				pullIntent.setAction("com.valdelio.ebooksystem_jiaoshizige.service.notification.receiver.screen_off");
				pullIntent.setClass(context, NotificationPullReceiver.class);
				context.sendBroadcast(pullIntent);
			} else if (Intent.ACTION_SCREEN_ON.equals(action)) {
				pullIntent.setAction("com.valdelio.ebooksystem_jiaoshizige.service.notification.receiver.screen_on");
				pullIntent.setClass(context, NotificationPullReceiver.class);
				context.sendBroadcast(pullIntent);
			} else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
				pullIntent.setAction("com.valdelio.ebooksystem_jiaoshizige.service.notification.receiver.newwork_change");
				pullIntent.setClass(context, NotificationPullReceiver.class);
				context.sendBroadcast(pullIntent);
			}
		}
	}

}
