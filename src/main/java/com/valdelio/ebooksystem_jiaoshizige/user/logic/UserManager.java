/*
 * A lazy singleton that resolves the current user from the id held in the app state row, read
 * through AppStateStorageHelper, and loads the user from UserStorageManager. setCurUser saves the
 * user before pointing the app state at it, so the state is never switched to a user whose save
 * failed.
 */
package com.valdelio.ebooksystem_jiaoshizige.user.logic;

import android.content.Context;

import com.valdelio.ebooksystem_jiaoshizige.app.AppState;
import com.valdelio.ebooksystem_jiaoshizige.app.AppStateStorageHelper;

/**
 * The current user: its id is kept in the app state row, the user itself by UserStorageManager.
 */
public class UserManager {

	private static UserManager instance = null;

	/**
	 * The context plays no part in construction; one instance serves the whole process.
	 */
	public static synchronized UserManager getInstance(Context context) {
		if (instance == null) {
			instance = new UserManager();
		}
		return instance;
	}

	/**
	 * The logged-in user, or null.
	 */
	public UserInfo getCurUser(Context context) {
		AppState appState = AppStateStorageHelper.getCurAppState(context);
		// A missing state row and a null or empty id all mean nobody is logged in.
		if (appState == null || appState.curUserId == null || appState.curUserId.equals("")) {
			return null;
		}
		return UserStorageManager.getUser(context, appState.curUserId);
	}

	/**
	 * Makes the user the current one; null logs the current user out.
	 */
	public boolean setCurUser(Context context, UserInfo user) {
		if (user != null && !UserStorageManager.saveUser(context, user)) {
			return false;
		}
		// Logging out still creates the state row if none exists, with an empty id stored.
		AppState appState = AppStateStorageHelper.getOrNewCurAppState(context);
		appState.curUserId = user == null ? "" : user.userId;
		return AppStateStorageHelper.saveAppState(context, appState);
	}
}
