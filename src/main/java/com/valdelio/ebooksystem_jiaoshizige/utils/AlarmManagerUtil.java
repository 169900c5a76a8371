/*
 * Schedules broadcasts to KnowledgeMetaSaveReceiver through AlarmManager, either once or
 * repeating, and cancels them. The three save methods build the same Intent with the same request
 * code, so they all address one PendingIntent. A later schedule therefore replaces an earlier one,
 * and cancel removes whichever one is pending.
 */
package com.valdelio.ebooksystem_jiaoshizige.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import com.valdelio.ebooksystem_jiaoshizige.knowledge.data.remote.KnowledgeMetaSaveReceiver;

public class AlarmManagerUtil {

	private final static String TAG = "AlarmManagerUtil";
	/**
	 * Separate request codes keep the update and save PendingIntents apart even when their Intents
	 * match.
	 */
	private static int requestCodeForDataUpdate = 1;
	private static int requestCodeForDataSave = 2;

	public static AlarmManager getAlarmManager(Context c) {
		return (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
	}

	public static void sendDataUpdateBroadcast(Context context, int intervalInMs) {
	}

	public static void sendDataUpdateBroadcastRepeat(Context context, int intervalInMs) {
	}

	public static void cancelDataUpdateBroadcast (Context context) {
	}

	public static void sendDataSaveBroadcast(Context context, int intervalInMs) {
		Log.d (TAG, "[sendDataSaveBroadcast()] intervalInMs: "+intervalInMs);
		AlarmManager am = getAlarmManager(context);
		Intent intent = new Intent (context, KnowledgeMetaSaveReceiver.class);
		// With flags 0 an existing matching PendingIntent is reused.
		PendingIntent pendingIntent = PendingIntent.getBroadcast (context, requestCodeForDataSave,intent, 0);
		// An RTC alarm uses wall-clock time and does not wake the device; an interval of 60000
		// fires about a minute from now.
		am.set(AlarmManager.RTC, System.currentTimeMillis() + intervalInMs, pendingIntent);
	}

	public static void sendDataSaveBroadcastRepeat (Context context, int intervalInMs) {
		Log.d (TAG, "[sendDataSaveBroadcastRepeat()] intervalInMs: "+intervalInMs);
		Intent intent = new Intent (context, KnowledgeMetaSaveReceiver.class); 
		// FLAG_CANCEL_CURRENT drops any existing PendingIntent first, so the new schedule fully
		// replaces the old one.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCodeForDataSave, intent,  PendingIntent.FLAG_CANCEL_CURRENT); 
		// The first trigger is now, so the receiver fires at once and then every intervalInMs.
		long firstTime = SystemClock.elapsedRealtime(); 
		AlarmManager am = getAlarmManager(context); 
		// ELAPSED_REALTIME_WAKEUP counts time since boot, ignores wall-clock changes and wakes the
		// device.
		am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,firstTime, intervalInMs, pendingIntent);
	}

	public static void cancelDataSaveBroadcast (Context context) {
		AlarmManager am = getAlarmManager(context);
		Intent intent = new Intent (context, KnowledgeMetaSaveReceiver.class);
		// FLAG_NO_CREATE looks up the existing PendingIntent without creating a new one.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCodeForDataSave, intent, PendingIntent.FLAG_NO_CREATE);
		am.cancel(pendingIntent);
	}

}
