/*
 * Stand-in for the Tencent XG push SDK (a push service that cannot be had here). A tapped push
 * reaches an activity as the extra EXTRA_CLICKED_RESULT of its intent; onActivityStarted hands it
 * over once.
 */
package com.tencent.android.tpush;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class XGPushManager {
    public static final String EXTRA_CLICKED_RESULT = "com.tencent.android.tpush.clicked_result";

    /**
     * Only logs the account here; the real SDK registers the device with the XG push service.
     */
    public static void registerPush(Context context, String account) {
        Log.d("XGPushManager", "registerPush " + account);
    }

    public static XGPushClickedResult onActivityStarted(Activity activity) {
        XGPushClickedResult result = (XGPushClickedResult) activity.getIntent().getSerializableExtra(EXTRA_CLICKED_RESULT);
        activity.getIntent().removeExtra(EXTRA_CLICKED_RESULT);
        return result;
    }

    public static void onActivityStoped(Activity activity) {
    }
}
