/* Stand-in for the Umeng feedback SDK's push part: it only remembers which screen shows the feedback. */
package com.umeng.fb.push;

import android.content.Context;

public class FeedbackPush {
    private static FeedbackPush instance;
    private Class<?> feedbackActivity;

    public static synchronized FeedbackPush getInstance(Context context) {
        if (instance == null) {
            instance = new FeedbackPush();
        }
        return instance;
    }

    public void init(Class<?> activity, boolean alertOnReply) {
        feedbackActivity = activity;
    }
}
