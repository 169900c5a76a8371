/*
 * Schedules and cancels wakeup alarms that send a broadcast to NotificationPullReceiver, either
 * repeating or once. Scheduling and cancelling both rebuild the same PendingIntent, and that is
 * how a cancel finds the alarm set earlier.
 */
package com.valdelio.ebooksystem_jiaoshizige.notification.pull;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

public class NotificationPullAlarmManager {

	private static final String TAG = NotificationPullAlarmManager.class.getSimpleName();

	private static AlarmManager getAlarmManager(Context context) {
		return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	}

	/**
	 * It always cancels first, so this class leaves at most one pull alarm pending. With repeat,
	 * the first firing is immediate and later ones follow every intervalInMs: 60000 fires now and
	 * then about once a minute. Without repeat, it fires once, intervalInMs from now.
	 */
	public static void sendBroadcastForPullNotification(Context context, int intervalInMs, boolean repeat) {
		Log.d(TAG, "[sendBroadcastForPullNotification()] begin, intervalInMs: " + intervalInMs);
		cancelBroadcastForPullNotification(context);

		AlarmManager alarmManager = getAlarmManager(context);
		PendingIntent pendingIntent = getPendingIntent(context);
		long triggerTime = SystemClock.elapsedRealtime();
		if (repeat) {
			// The elapsed-realtime clock keeps counting while the device sleeps, and WAKEUP wakes
			// the device when the alarm is due.
			alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
					triggerTime,
					intervalInMs,
					pendingIntent);
		} else {
			alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
					triggerTime + intervalInMs,
					pendingIntent);
		}
		Log.d(TAG, "[sendBroadcastForPullNotification()] end, intervalInMs: " + intervalInMs);
	}

	public static void cancelBroadcastForPullNotification(Context context) {
		Log.d(TAG, "[cancelBroadcastForPullNotification()] begin...");
		AlarmManager alarmManager = getAlarmManager(context);
		PendingIntent pendingIntent = getPendingIntent(context);
		alarmManager.cancel(pendingIntent);
		Log.d(TAG, "[cancelBroadcastForPullNotification()] end...");
	}

	/**
	 * Request code 0 and the same component and action make every call yield an equal
	 * PendingIntent, which cancel needs in order to match the alarm. FLAG_UPDATE_CURRENT keeps an
	 * existing PendingIntent and replaces its extras.
	 */
	private static PendingIntent getPendingIntent(Context context) {
		Intent intent = new Intent(context, NotificationPullReceiver.class);
		intent.setAction("com.valdelio.ebooksystem_jiaoshizige.service.notification.receiver.pull");
		return PendingIntent.getBroadcast(
				context,
				0,
				intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
	}

}
