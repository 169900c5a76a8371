/*
 * Serves key-value data for pages as JSON strings, scoped to the current user's id from
 * UserManager. Each call parses its argument with Gson and looks each key up with query. It then
 * returns the stored value, or hands a new or updated UserData to UserDataStorageHelper. Missing
 * keys read as "", and failures are printed and reported as "" or false instead of being thrown.
 */
package com.valdelio.ebooksystem_jiaoshizige.user.data.general;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valdelio.ebooksystem_jiaoshizige.app.AppSqliteHelper;
import com.valdelio.ebooksystem_jiaoshizige.user.logic.UserInfo;
import com.valdelio.ebooksystem_jiaoshizige.user.logic.UserManager;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The pages' key-value data of the current user (user id "" when nobody is logged in).
 * set: {"k":"v",...}; get and delete: {"key":"k"}; batch get: ["k1","k2"] answering {"k1":"v1",...}.
 */
public class UserDataManager {

	/**
	 * Looked up on every call, so a login or logout between calls changes which rows are seen.
	 */
	private static String curUserId(Context context) {
		UserInfo user = UserManager.getInstance(context).getCurUser(context);
		return user == null ? "" : user.userId;
	}

	/**
	 * Both the user and the key must match; if several rows do, the first one wins.
	 */
	private static UserData query(Context context, String key) throws Exception {
		Map<String, Object> conditions = new HashMap<String, Object>();
		conditions.put("user_id", curUserId(context));
		conditions.put("data_key", key);
		List<UserData> rows = AppSqliteHelper.getInstance(context.getApplicationContext()).getUserDataDao()
				.queryForFieldValuesArgs(conditions);
		return rows.isEmpty() ? null : rows.get(0);
	}

	private static String keyOf(String data) {
		Map<String, String> args = new Gson().fromJson(data, new TypeToken<HashMap<String, String>>() {
		}.getType());
		// Null when the JSON is null or has no "key" entry; malformed JSON makes Gson throw, and
		// the callers catch that.
		return args == null ? null : args.get("key");
	}

	public static String getUserData(Context context, String data) {
		try {
			String key = keyOf(data);
			// A null key skips the database and falls through to "".
			UserData userData = key == null ? null : query(context, key);
			return userData == null ? "" : userData.dataValue;
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	public static String getBatchUserData(Context context, String data) {
		Map<String, String> result = new LinkedHashMap<String, String>();
		try {
			// Keys are read in order, and the LinkedHashMap keeps that order in the answer.
			// Example: ["a","b"] with only "a" stored gives {"a":"v","b":""}.
			String[] keys = new Gson().fromJson(data, String[].class);
			for (String key : keys) {
				UserData userData = query(context, key);
				result.put(key, userData == null ? "" : userData.dataValue);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// If parsing or a lookup fails, the keys read so far are still returned; a parse failure
		// gives "{}".
		return new Gson().toJson(result);
	}

	public static synchronized boolean setUserData(Context context, String data) {
		try {
			// LinkedHashMap keeps the keys in the order given, so they are saved in that order.
			Map<String, String> values = new Gson().fromJson(data, new TypeToken<LinkedHashMap<String, String>>() {
			}.getType());
			if (values == null || values.isEmpty()) {
				return false;
			}
			// Every key is tried even after one fails. The result is false if any save failed, but
			// earlier saves are not undone.
			boolean ok = true;
			for (Map.Entry<String, String> entry : values.entrySet()) {
				UserData userData = query(context, entry.getKey());
				if (userData == null) {
					userData = new UserData();
					// Only new rows need the user id; rows found by query already carry it.
					userData.userId = curUserId(context);
					userData.dataKey = entry.getKey();
				}
				userData.dataValue = entry.getValue();
				// Seconds since the epoch, not milliseconds.
				userData.updateTime = System.currentTimeMillis() / 1000;
				ok &= UserDataStorageHelper.saveUserData(context, userData);
			}
			return ok;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public static synchronized boolean deleteUserData(Context context, String data) {
		try {
			String key = keyOf(data);
			UserData userData = key == null ? null : query(context, key);
			// False when the key is absent or no stored row matches.
			return userData != null && UserDataStorageHelper.deleteUserData(context, userData);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
