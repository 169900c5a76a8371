/*
 * Sends the user's contact details to the Umeng feedback service.
 */
package com.valdelio.ebooksystem_jiaoshizige.feedback;

import android.content.Context;

import com.umeng.fb.FeedbackAgent;
import com.valdelio.ebooksystem_jiaoshizige.user.logic.UserInfo;
import com.valdelio.ebooksystem_jiaoshizige.user.logic.UserManager;

import java.util.HashMap;
import java.util.Map;

public class FeedbackHelper {

	/**
	 * Hands the contact to the feedback service; null takes the current user's.
	 */
	public static void updateContact(Context context, Map<String, String> contact) {
		// A supplied map is sent as it is; when getCurUser gives null an empty map is sent, and
		// the user's fields may be null, which HashMap accepts.
		if (contact == null) {
			contact = new HashMap<String, String>();
			UserInfo user = UserManager.getInstance(context).getCurUser(context);
			if (user != null) {
				contact.put("user_id", user.userId);
				contact.put("user_name", user.username);
				contact.put("phone", user.mobile);
			}
		}
		new FeedbackAgent(context).updateContact(contact);
	}
}
