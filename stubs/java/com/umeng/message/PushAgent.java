/*
 * Stand-in for the Umeng push SDK (a push service that cannot be had here). It keeps the click
 * handler and reports a device token derived from the device when push is enabled.
 */
package com.umeng.message;

import android.content.Context;
import android.provider.Settings;

public class PushAgent {
    private static PushAgent instance;
    private final Context context;
    private UmengNotificationClickHandler clickHandler;

    private PushAgent(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) {
            instance = new PushAgent(context);
        }
        return instance;
    }

    public void onAppStart() {
    }

    public void enable() {
    }

    public void enable(IUmengRegisterCallback callback) {
        enable();
        if (callback != null) {
            // The real agent gets its token from Umeng's servers later; here the callback runs
            // before enable returns, with an id built from ANDROID_ID.
            callback.onRegistered(getRegistrationId());
        }
    }

    private String getRegistrationId() {
        return "umeng-" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public void setNotificationClickHandler(UmengNotificationClickHandler handler) {
        clickHandler = handler;
    }
}
