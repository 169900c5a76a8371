/*
 * Static helpers that read, save and delete AppState rows through the shared AppSqliteHelper. The
 * helper is fetched once with the application context and cached in a static field. Every database
 * exception is caught and printed: reads then return null and writes return false, so callers
 * cannot tell a failure from a missing row.
 */
package com.valdelio.ebooksystem_jiaoshizige.app;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppStateStorageHelper {
	private static AppSqliteHelper sqliteHelper = null;
	
	private static AppSqliteHelper getSqliteHelper(Context context){
		if(sqliteHelper == null){
			// The application context is passed so the cached helper does not hold on to an
			// activity.
			sqliteHelper = AppSqliteHelper.getInstance(context.getApplicationContext());
		}
		return sqliteHelper;
	}
	
	public static AppState getCurAppState(Context context){
		return getAppState(context, AppState.CUR_STATE_ID);
	}
	
	/**
	 * The current state, or a new one under CUR_STATE_ID when none is stored yet.
	 */
	public static AppState getOrNewCurAppState(Context context){
		AppState appState = getCurAppState(context);
		if(appState == null){
			appState = new AppState();
			appState.stateId = AppState.CUR_STATE_ID;
		}
		return appState;
	}
	
	/**
	 * A null or empty id returns null without touching the database. Otherwise the query matches
	 * state_id and returns the first non-null row, or null if there is none.
	 */
	public static AppState getAppState(Context context, String stateId){
		AppState as = null;
		
		if(stateId == null || stateId.equals(""))
			return null;
		
		try{
			AppSqliteHelper sqliteHelper = getSqliteHelper(context);
			if(sqliteHelper != null){
				Dao<AppState, Integer> appStateDao = sqliteHelper.getAppStateDao();
				Map<String, Object> conds= new HashMap<String, Object>();
				if(stateId!= null && !stateId.equals(""))
					conds.put("state_id", stateId);
		
				List<AppState> appStateList = appStateDao.queryForFieldValues(conds);
			
				if(appStateList != null && appStateList.size()> 0){
					for(AppState appState: appStateList){
						if(appState != null){
							as = appState;
							break;
						}
					}
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return as;
	}
	
	public static boolean saveAppState(Context context, AppState appState){
		boolean succeed = false;
		if(appState ==  null)	return false;
		
		try {
			// Set to true before the work, so only a caught exception makes the result false.
			succeed = true;
			AppSqliteHelper sqliteHelper = getSqliteHelper(context);
			if(sqliteHelper != null){
				Dao<AppState, Integer> appStateDao = sqliteHelper.getAppStateDao();
				// Inserts when no row has this stateId and updates it otherwise, so saving the
				// object from getOrNewCurAppState creates the cur_state row the first time.
				appStateDao.createOrUpdate(appState);
			}
		} catch (Exception e) {
			e.printStackTrace();
			succeed= false;
		}
		return succeed;
	}
	
	public static boolean deleteAppState(Context context, AppState appState){
		boolean succeed = false;
		if(appState ==  null)	return false;
		
		try {
			succeed = true;
			AppSqliteHelper sqliteHelper = getSqliteHelper(context);
			if(sqliteHelper != null){
				Dao<AppState, Integer> appStateDao = sqliteHelper.getAppStateDao();
				// Deletes the row whose primary key matches appState.stateId.
				appStateDao.delete(appState);
			}
		} catch (Exception e) {
			e.printStackTrace();
			succeed= false;
		}
		return succeed;
	}
	
}
