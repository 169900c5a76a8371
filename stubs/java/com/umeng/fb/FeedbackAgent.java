/* Stand-in for the Umeng feedback SDK: the entry point to the on-device conversation. */
package com.umeng.fb;

import android.content.Context;

import com.umeng.fb.model.Conversation;

import java.util.Map;

public class FeedbackAgent {
    private final Context context;

    public FeedbackAgent(Context context) {
        this.context = context;
    }

    public void sync() {
        getDefaultConversation().sync(null);
    }

    /**
     * Empty here; the real agent turns on push alerts for developer replies.
     */
    public void openFeedbackPush() {
    }

    /** Keeps the user's contact with the conversation on the device. */
    public void updateContact(Map<String, String> contact) {
        context.getSharedPreferences("umeng_fb_conversation", Context.MODE_PRIVATE).edit()
                .putString("contact", new org.json.JSONObject(contact).toString()).apply();
    }

    public Conversation getDefaultConversation() {
        return new Conversation(context);
    }
}
