/*
 * Stores, loads and deletes UserData rows through a lazily created, process-wide AppSqliteHelper
 * and its UserData DAO. Every public method first fetches the helper through getSqliteHelper, so
 * the first call with any Context sets the shared instance that later calls reuse. Reads and bulk
 * deletes take a complete raw SQL statement from the caller. Rows read back are rebuilt field by
 * field through UserData.setField. Exceptions are caught, printed and reported as false or null
 * rather than thrown.
 */
package com.valdelio.ebooksystem_jiaoshizige.user.data.general;

import android.content.Context;

import com.valdelio.ebooksystem_jiaoshizige.app.AppSqliteHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;

import java.util.LinkedList;
import java.util.List;

public class UserDataStorageHelper {
	/**
	 * Shared by all calls; it stays null until the first getSqliteHelper call.
	 */
	private static AppSqliteHelper sqliteHelper = null;
	private static AppSqliteHelper getSqliteHelper(Context context) {
		if (sqliteHelper == null) {
			// The application context is passed so the cached helper does not keep the caller's
			// context alive.
			sqliteHelper = AppSqliteHelper.getInstance(context.getApplicationContext());;
		}
		return sqliteHelper;
	}
	
	
	
	
	// --------------- user data
	public static boolean saveUserData(Context context, UserData userData) {
		// Returns true unless userData is null or the DAO call throws; createOrUpdate inserts the
		// row or replaces the one with the same primary key.
		boolean ret = false;
		if (userData == null) {
			return ret;
		}
		
		try {
			ret = true;
			AppSqliteHelper sqliteHelper = UserDataStorageHelper.getSqliteHelper(context);
			if (sqliteHelper != null) {
				Dao<UserData, Integer> userDataDao = sqliteHelper.getUserDataDao();
				userDataDao.createOrUpdate(userData);
			}
		}catch (Exception e) {
			e.printStackTrace();
			ret = false;
		}
		
		return ret;
	}
	
	/**
	 * Removes the row matching userData's primary key; returns false only for null input or an
	 * exception.
	 */
	public static boolean deleteUserData(Context context, UserData userData) {
		boolean ret = false;
		if (userData == null) {
			return ret;
		}
		
		try {
			ret = true;
			AppSqliteHelper sqliteHelper = UserDataStorageHelper.getSqliteHelper(context);
			if (sqliteHelper != null) {
				Dao<UserData, Integer> userDataDao = sqliteHelper.getUserDataDao();
				userDataDao.delete(userData);
			}
		}catch (Exception e) {
			e.printStackTrace();
			ret = false;
		}
		
		return ret;
	}
	
	
	/**
	 * Runs selection as a complete raw SQL query and rebuilds one UserData per row, pairing each
	 * value with the column name at the same index. Returns null, not an empty list, when
	 * selection is empty, nothing matches, no row survives, or an exception occurs.
	 */
	public static List<UserData> getUserData(Context context, String selection) {
		List<UserData> ret = null;
		
		if (selection == null || selection.equals("")) {
			return ret;
		}
		
		try {
			AppSqliteHelper sqliteHelper = UserDataStorageHelper.getSqliteHelper(context);
			if (sqliteHelper == null) {
				return ret;
			}
			
			Dao<UserData, Integer> userDataDao = sqliteHelper.getUserDataDao();
			
			GenericRawResults<String[]> rawResults = userDataDao.queryRaw(selection);
			if (rawResults == null) {
				return ret;
			}
			
			List<String[]> resultList = rawResults.getResults();
			if (resultList == null || resultList.size() <= 0) {
				return ret;
			}
			
			String[] fields = rawResults.getColumnNames();
			if (fields == null) {
				return ret;
			}
			
			if (fields.length <= 0) {
				return ret;
			}
			
			for (int i = 0; i < resultList.size(); ++i) {
				String[] values = resultList.get(i);
				// A row whose value count differs from the column count is skipped, since its
				// values would pair with the wrong names.
				if (values == null || values.length <= 0 || values.length != fields.length) {
					continue;
				}
				
				boolean bDataValid = true;
				UserData userData = new UserData();
				for (int index = 0; index < fields.length; ++index) {
					String name  = fields[index];
					String value = values[index];
					if (value == null) {
						// Null database values are passed as empty strings; e.g. columns [id,
						// name] and row ["7", null] give setField("id", "7") then setField("name",
						// "").
						value = "";
					}
					
					boolean bSetDataSucc = userData.setField(name, value);
					// One rejected field discards the whole row rather than keeping a partly
					// filled object.
					if (bSetDataSucc == false) {
						bDataValid = false;
						break;
					}
				}
				
				if (bDataValid == false) {
					continue;
				}
				
				if (ret == null) {
					// The list is created only once a valid row exists, which is why a result with
					// no valid rows stays null.
					ret = new LinkedList<UserData>();
				}
				ret.add(userData);
			}
		}catch (Exception e) {
			e.printStackTrace();
			ret = null;
		}
		
		return ret;
	}
	
	
	/**
	 * Executes selection as a raw SQL statement such as a DELETE. An empty selection counts as
	 * success without touching the database; otherwise true means at least one row changed.
	 */
	public static boolean deleteUserData(Context context, String selection) {
		boolean ret = false;
		
		if (selection == null || selection.equals("")) {
			return true;
		}
		
		try {
			ret = true;
			AppSqliteHelper sqliteHelper = UserDataStorageHelper.getSqliteHelper(context);
			if (sqliteHelper != null) {
				Dao<UserData, Integer> userDataDao = sqliteHelper.getUserDataDao();
				int rows = userDataDao.executeRaw(selection);
				ret = (rows > 0) ? true : false;
			}
		}catch (Exception e) {
			e.printStackTrace();
			ret = false;
		}
		
		return ret;
	}
	
	
	
	
}
