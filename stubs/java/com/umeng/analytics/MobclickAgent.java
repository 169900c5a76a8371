/*
 * Stand-in for the Umeng analytics SDK (an analytics service that cannot be had here).
 * It only logs what the app hands it.
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class MobclickAgent {
    private static final String TAG = "MobclickAgent";

    public static void openActivityDurationTrack(boolean track) {
        Log.d(TAG, "openActivityDurationTrack " + track);
    }

    public static void updateOnlineConfig(Context context) {
        Log.d(TAG, "updateOnlineConfig");
    }

    public static void onPageStart(String page) {
        Log.d(TAG, "onPageStart " + page);
    }

    public static void onPageEnd(String page) {
        Log.d(TAG, "onPageEnd " + page);
    }

    public static void onResume(Context context) {
        Log.d(TAG, "onResume " + context);
    }

    public static void onPause(Context context) {
        Log.d(TAG, "onPause " + context);
    }

    /**
     * Only logged here; the real agent records the event and sends it to Umeng's analytics
     * service.
     */
    public static void onEvent(Context context, String event, Map<String, String> values) {
        Log.d(TAG, "onEvent " + event + " " + values);
    }

    public static void reportError(Context context, String error) {
        Log.d(TAG, "reportError " + error);
    }
}
