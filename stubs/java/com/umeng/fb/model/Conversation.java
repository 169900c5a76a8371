/*
 * Stand-in for the Umeng feedback SDK (a feedback service that cannot be had here). The
 * conversation is kept on the device, in a SharedPreferences file; a sync "sends" the user's
 * replies that were not sent yet. No developer answers, so no developer reply ever arrives.
 */
package com.umeng.fb.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.umeng.fb.SyncListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Conversation {
    private final SharedPreferences prefs;

    public Conversation(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("umeng_fb_conversation", Context.MODE_PRIVATE);
    }

    public synchronized List<Reply> getReplyList() {
        List<Reply> replies = new ArrayList<Reply>();
        try {
            JSONArray array = new JSONArray(prefs.getString("replies", "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                replies.add(new Reply(o.getString("content"), o.getString("type"), o.getLong("created_at")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return replies;
    }

    public synchronized void addUserReply(String content) {
        List<Reply> replies = getReplyList();
        replies.add(new Reply(content, Reply.TYPE_USER_REPLY, System.currentTimeMillis()));
        JSONArray array = new JSONArray();
        try {
            for (Reply r : replies) {
                array.put(new JSONObject().put("content", r.content).put("type", r.type).put("created_at", r.created_at));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        prefs.edit().putString("replies", array.toString()).putInt("unsent", prefs.getInt("unsent", 0) + 1).apply();
    }

    public void sync(SyncListener listener) {
        List<Reply> sent;
        synchronized (this) {
            List<Reply> replies = getReplyList();
            int unsent = Math.min(prefs.getInt("unsent", 0), replies.size());
            sent = new ArrayList<Reply>(replies.subList(replies.size() - unsent, replies.size()));
            // Only the counter is reset here and nothing leaves the device, whereas the real sync
            // uploads these replies to Umeng's feedback service.
            prefs.edit().putInt("unsent", 0).apply();
        }
        if (listener != null) {
            listener.onSendUserReply(sent);
            listener.onReceiveDevReply(new ArrayList<Reply>());
        }
    }
}
