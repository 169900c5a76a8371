/*
 * Static helpers that read, save and delete OfflineResource rows through the ORMLite DAO supplied
 * by AppSqliteHelper. All four public methods share one lazily cached helper obtained from the
 * application context. Reads run raw SQL and rebuild each row by passing column name and value
 * pairs to OfflineResource.setField. Writes use createOrUpdate, delete by object, or executeRaw.
 * Exceptions are caught, printed and turned into null or false.
 */
package com.valdelio.ebooksystem_jiaoshizige.user.data.offlinestore;

import android.content.Context;

import com.valdelio.ebooksystem_jiaoshizige.app.AppSqliteHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;

import java.util.LinkedList;
import java.util.List;

public class OfflineResourceStorageHelper {

    /**
     * Filled on first use by getSqliteHelper from the application context, so the cached helper
     * does not keep a caller's Activity alive.
     */
    private static AppSqliteHelper sqliteHelper = null;
    private static AppSqliteHelper getSqliteHelper(Context context) {
        if (sqliteHelper == null) {
            sqliteHelper = AppSqliteHelper.getInstance(context.getApplicationContext());
        }
        return sqliteHelper;
    }

    /**
     * Returns null, never an empty list, when the SQL is blank, yields no rows, has no column
     * names, maps no row, or throws, so callers must null-check the result.
     */
    public static List<OfflineResource> queryOfflineResource(Context context, String selectString) {
        if (selectString == null || selectString.equals("")) {
            return null;
        }
        List<OfflineResource> offlineResources = null;
        try {
            AppSqliteHelper sqliteHelper = getSqliteHelper(context);
            if (sqliteHelper == null) {
                return offlineResources;
            }
            Dao<OfflineResource, Integer> dao = sqliteHelper.getOfflineResourceDao();
            GenericRawResults<String[]> lines = dao.queryRaw(selectString);
            if (lines == null) {
                return offlineResources;
            }
            List<String[]> valueList = lines.getResults();
            if (valueList == null) {
                return offlineResources;
            }
            if (valueList.size() <= 0) {
                return offlineResources;
            }
            String[] values = null;
            String[] colName = lines.getColumnNames();
            if (colName == null) {
                return offlineResources;
            }
            if (colName.length <= 0) {
                return offlineResources;
            }
            OfflineResource resource = null;
            for (int i = 0; i < valueList.size(); i++) {
                values = valueList.get(i);
                if (values == null) {
                    continue;
                }
                if (values.length <= 0) {
                    continue;
                }
                // A row whose value count differs from the column count (e.g. 4 values for 5
                // columns) cannot be paired by index and is skipped.
                if (values.length != colName.length) {
                    continue;
                }
                resource = new OfflineResource();
                boolean isOk = true;
                for (int j = 0; j < colName.length; j++) {
                    String field = colName[j];
                    String fieldVal = values[j];
                    // A null column value becomes "" before it is passed to setField.
                    if (fieldVal == null) {
                        fieldVal = "";
                    }
                    isOk = resource.setField(field, fieldVal);
                    // One column rejected by setField discards the whole row, not just that field.
                    if (!isOk) {
                        break;
                    }
                }
                if (isOk) {
                    // The list is created only when the first row is accepted, so a query whose
                    // rows are all rejected still returns null.
                    if (offlineResources == null) {
                        offlineResources = new LinkedList<OfflineResource>();
                    }
                    offlineResources.add(resource);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return offlineResources;
    }

    /**
     * Returns true even when no helper is available and nothing was written; false only for null
     * input or an exception. createOrUpdate inserts or updates the row, matched by the entity's
     * id.
     */
    public static boolean saveOfflineResource(Context context, OfflineResource offlineResource) {
        if (offlineResource == null) {
            return false;
        }
        try {
            AppSqliteHelper sqliteHelper = getSqliteHelper(context);
            if (sqliteHelper != null) {
                Dao<OfflineResource, Integer> dao = sqliteHelper.getOfflineResourceDao();
                dao.createOrUpdate(offlineResource);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Like saveOfflineResource, this reports true even if no helper was available.
     */
    public static boolean deleteOfflineResource(Context context, OfflineResource offlineResource) {
        if (offlineResource == null) {
            return false;
        }
        try {
            AppSqliteHelper sqliteHelper = getSqliteHelper(context);
            if (sqliteHelper != null) {
                Dao<OfflineResource, Integer> dao = sqliteHelper.getOfflineResourceDao();
                dao.delete(offlineResource);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Blank SQL counts as success. Otherwise the result is true only when executeRaw reports at
     * least one affected row, so a DELETE that matches nothing returns false.
     */
    public static boolean deleteOfflineResource(Context context, String sql) {
        if (sql == null || sql.equals("")) {
            return true;
        }
        try {
            AppSqliteHelper sqliteHelper = getSqliteHelper(context);
            if (sqliteHelper != null) {
                Dao<OfflineResource, Integer> dao = sqliteHelper.getOfflineResourceDao();
                int code = dao.executeRaw(sql);
                return code > 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
