/*
 * Wraps the XG push SDK. It registers the device under the logged-in user's id and passes activity
 * start and stop to XGPushManager. It also flattens a clicked-notification result into a string
 * map. The start hook returns the click result that parseXinGeNotification takes.
 */
package com.valdelio.ebooksystem_jiaoshizige.xinge;

import android.app.Activity;
import android.content.Context;

import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushManager;
import com.valdelio.ebooksystem_jiaoshizige.user.logic.UserInfo;
import com.valdelio.ebooksystem_jiaoshizige.user.logic.UserManager;

import java.util.HashMap;
import java.util.Map;

/**
 * The Tencent XG push: registration under the current user and the push that opened an activity.
 */
public class XinGeUtil {

	public static void registerXG(Context context) {
		UserInfo user = UserManager.getInstance(context).getCurUser(context);
		// When nobody is logged in, "*" is passed as the account.
		XGPushManager.registerPush(context.getApplicationContext(), user == null ? "*" : user.userId);
	}

	public static XGPushClickedResult onAcitivtyStart(Activity activity) {
		return XGPushManager.onActivityStarted(activity);
	}

	public static void onAcitivtyStop(Activity activity) {
		XGPushManager.onActivityStoped(activity);
	}

	public static Map<String, String> parseXinGeNotification(Context context, XGPushClickedResult clickedResult) {
		// A null result gives an empty map rather than null.
		Map<String, String> result = new HashMap<String, String>();
		if (clickedResult != null) {
			// The numeric message id is stored as text.
			result.put("message_id", String.valueOf(clickedResult.getMsgId()));
			result.put("title", clickedResult.getTitle());
			result.put("content", clickedResult.getContent());
			result.put("activity_ame", clickedResult.getActivityName());
			result.put("custom_content", clickedResult.getCustomContent());
		}
		return result;
	}
}
