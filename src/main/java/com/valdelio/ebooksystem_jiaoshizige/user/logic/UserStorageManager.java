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
    private static AppSqliteHelper sqliteHelper = null;

    private static AppSqliteHelper getSqliteHelper(Context context) {
        if (sqliteHelper == null)
            sqliteHelper = AppSqliteHelper.getInstance(context.getApplicationContext());
        return sqliteHelper;
    }

    //根据user_id查询user
    public static UserInfo getUser(Context context, String user_id) {
        if (user_id == null || user_id.equals("")) {
            return null;
        }

        UserInfo item = null;
        try {
            AppSqliteHelper theKnowledgeSqliteHelper = getSqliteHelper(context);
            if (theKnowledgeSqliteHelper != null) {
                Dao<UserInfo, Integer> uiDao = theKnowledgeSqliteHelper.getUserInfoDao();
                Map<String, Object> condition = new HashMap<String, Object>();
                if (user_id != null && !user_id.equals("")) {
                    condition.put("user_id", user_id);
                }
                List<UserInfo> objectList = uiDao.queryForFieldValues(condition);
                if (objectList != null && objectList.size() > 0) {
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
        List<UserInfo> users = null;
        try {
            AppSqliteHelper theKnowledgeSqliteHelper = getSqliteHelper(context);
            if (theKnowledgeSqliteHelper != null) {
                Dao<UserInfo, Integer> kmiDao = theKnowledgeSqliteHelper.getUserInfoDao();
                users = kmiDao.queryForAll();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return users;

    }

    //保存user
    public static boolean saveUser(Context context, UserInfo user) {
        boolean isSaved = true;
        if (user == null)
            return false;
        try {
            AppSqliteHelper theKnowledgeSqliteHelper = getSqliteHelper(context);
            if (theKnowledgeSqliteHelper != null) {
                Dao<UserInfo, Integer> kmiDao = theKnowledgeSqliteHelper.getUserInfoDao();
                kmiDao.createOrUpdate(user);
            }
        } catch (Exception e) {
            isSaved = false;
            e.printStackTrace();
        }

        return isSaved;
    }


    //注销user
    public static boolean deleteUser(Context context, UserInfo user) {
        boolean isSaved = true;
        if (user == null)
            return false;
        try {
            AppSqliteHelper theKnowledgeSqliteHelper = getSqliteHelper(context);
            if (theKnowledgeSqliteHelper != null) {
                Dao<UserInfo, Integer> kmiDao = theKnowledgeSqliteHelper.getUserInfoDao();
                kmiDao.delete(user);
            }
        } catch (Exception e) {
            isSaved = false;
            e.printStackTrace();
        }

        return isSaved;
    }

}
