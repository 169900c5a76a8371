/* Stand-in for the Umeng feedback SDK's push part: no reply is ever pushed, so there is nothing to set up. */
package com.umeng.fb.push;

import android.content.Context;

public class FeedbackPush {
    private static FeedbackPush instance;
    public static synchronized FeedbackPush getInstance(Context context) {
        if (instance == null) {
            instance = new FeedbackPush();
        }
        return instance;
    }

    public void init(Class<?> activity, boolean alertOnReply) {
    }
}
