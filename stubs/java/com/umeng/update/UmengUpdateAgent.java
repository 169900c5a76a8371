/*
 * Stand-in for the Umeng update SDK (an app-store update service that cannot be had here).
 * It keeps its settings and finds no update, so no dialog and no download ever starts.
 */
package com.umeng.update;

import android.content.Context;
import android.util.Log;

public class UmengUpdateAgent {
    private static final String TAG = "UmengUpdateAgent";
    private static UmengDialogButtonListener dialogListener;
    private static UmengDownloadListener downloadListener;

    /**
     * Dropped here; Umeng's agent then checks for updates only over Wi-Fi.
     */
    public static void setUpdateOnlyWifi(boolean onlyWifi) {
    }

    public static void setDeltaUpdate(boolean delta) {
    }

    public static void setDialogListener(UmengDialogButtonListener listener) {
        dialogListener = listener;
    }

    public static void setDownloadListener(UmengDownloadListener listener) {
        downloadListener = listener;
    }

    public static void update(Context context) {
        Log.d(TAG, "update: no update");
    }

    public static void forceUpdate(Context context) {
        Log.d(TAG, "forceUpdate: no update");
    }
}
