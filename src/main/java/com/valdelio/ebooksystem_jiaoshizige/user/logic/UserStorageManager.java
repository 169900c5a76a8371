/*
 * Stores and reads UserInfo rows through a DAO taken from the app-wide AppSqliteHelper, which is
 * fetched once and cached in a static field. Each public method gets the helper, asks it for the
 * UserInfo DAO and runs one ORMLite call. Exceptions are caught and printed, so callers get null
 * or false rather than a thrown error. Lookup by user_id, listing, create-or-update and delete all
 * follow this pattern and share no other state.
 */
package com.valdelio.ebooksystem_jiaoshizige.user.logic;

import android.content.Context;

import com.valdelio.ebooksystem_jiaoshizige.app.AppSqliteHelper;
import com.j256.ormlite.dao.Dao;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * 用户数据管理类
 */
public class UserStorageManager {
    /**
     * Shared by every call; it is set on first use and never reset here.
     */
    private static AppSqliteHelper sqliteHelper = null;

    /**
     * The helper is built from the application context, so the cached instance holds no reference
     * to the Activity or other short-lived Context that was passed in.
     */
    private static AppSqliteHelper getSqliteHelper(Context context) {
        if (sqliteHelper == null)
            sqliteHelper = AppSqliteHelper.getInstance(context.getApplicationContext());
        return sqliteHelper;
    }

    //根据user_id查询user
    public static UserInfo getUser(Context context, String user_id) {
        // A null or empty id returns null before the database is touched.
        if (user_id == null || user_id.equals("")) {
            return null;
        }

        UserInfo item = null;
        try {
            AppSqliteHelper theSqliteHelper = getSqliteHelper(context);
            if (theSqliteHelper != null) {
                Dao<UserInfo, Integer> userDao = theSqliteHelper.getUserInfoDao();
                Map<String, Object> condition = new HashMap<String, Object>();
                if (user_id != null && !user_id.equals("")) {
                    condition.put("user_id", user_id);
                }
                // Matches rows whose user_id column equals the given value; an empty result leaves
                // item null.
                List<UserInfo> objectList = userDao.queryForFieldValues(condition);
                if (objectList != null && objectList.size() > 0) {
                    // The first non-null row wins; if several rows share the user_id, the rest are
                    // ignored.
                    for (UserInfo obj : objectList) {
                        if (obj != null) {
                            item = obj;
                            break;
                        }
                    }
                }
            }

            return item;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return item;
    }

    //获取users
    public static List<UserInfo> getUsers(Context context) {
        // users stays null when the helper is null or the query fails, so callers must handle null
        // as well as an empty list.
        List<UserInfo> users = null;
        try {
            AppSqliteHelper theSqliteHelper = getSqliteHelper(context);
            if (theSqliteHelper != null) {
                Dao<UserInfo, Integer> userDao = theSqliteHelper.getUserInfoDao();
                users = userDao.queryForAll();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return users;

    }

    //保存user
    public static boolean saveUser(Context context, UserInfo user) {
        // Only an exception turns the result to false.
        boolean isSaved = true;
        if (user == null)
            return false;
        try {
            AppSqliteHelper theSqliteHelper = getSqliteHelper(context);
            if (theSqliteHelper != null) {
                Dao<UserInfo, Integer> userDao = theSqliteHelper.getUserInfoDao();
                // createOrUpdate inserts the row when no row with its id exists, otherwise it
                // updates that row.
                userDao.createOrUpdate(user);
            }
        } catch (Exception e) {
            isSaved = false;
            e.printStackTrace();
        }

        return isSaved;
    }


    //注销user
    public static boolean deleteUser(Context context, UserInfo user) {
        boolean isDeleted = true;
        if (user == null)
            return false;
        try {
            AppSqliteHelper theSqliteHelper = getSqliteHelper(context);
            if (theSqliteHelper != null) {
                Dao<UserInfo, Integer> userDao = theSqliteHelper.getUserInfoDao();
                // ORMLite deletes by the object's id field, so the passed UserInfo must carry the
                // stored id.
                userDao.delete(user);
            }
        } catch (Exception e) {
            isDeleted = false;
            e.printStackTrace();
        }

        return isDeleted;
    }

}
