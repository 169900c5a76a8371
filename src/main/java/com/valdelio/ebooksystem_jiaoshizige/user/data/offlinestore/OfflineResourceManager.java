/*
 * Stores, queries, deletes and downloads the current user's offline resources. JSON arguments from
 * callers are parsed with Gson into column filters, turned into SQL text by the compose helpers,
 * and run through OfflineResourceStorageHelper. Every query and delete is narrowed to the
 * logged-in user's user_id, or to the empty string when nobody is logged in, and saves fill a
 * missing user id the same way. Downloads go through the DLManager singleton; their listeners
 * write status and local size back to the same table on each callback and post
 * DownloadStateChangeEvent and ShowToastEvent on the default EventBus. viewPDF ties these
 * together: it looks up a resource, saves it if absent, downloads it behind a progress dialog and
 * opens it in MuPDFActivity.
 */
package com.valdelio.ebooksystem_jiaoshizige.user.data.offlinestore;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.valdelio.ebooksystem_jiaoshizige.R;
import com.valdelio.ebooksystem_jiaoshizige.app.App;
import com.valdelio.ebooksystem_jiaoshizige.data.downloader.Conf;
import com.valdelio.ebooksystem_jiaoshizige.data.downloader.Event.DownloadStateChangeEvent;
import com.valdelio.ebooksystem_jiaoshizige.data.mtdownloader.bizs.DLManager;
import com.valdelio.ebooksystem_jiaoshizige.data.mtdownloader.interfaces.DLTaskListener;
import com.valdelio.ebooksystem_jiaoshizige.data.mtdownloader.utils.DownloadException;
import com.valdelio.ebooksystem_jiaoshizige.eventbusEvent.ShowToastEvent;
import com.valdelio.ebooksystem_jiaoshizige.pdf.MuPDFActivity;
import com.valdelio.ebooksystem_jiaoshizige.statistics.StatisticsManager;
import com.valdelio.ebooksystem_jiaoshizige.user.logic.UserInfo;
import com.valdelio.ebooksystem_jiaoshizige.user.logic.UserManager;
import com.valdelio.ebooksystem_jiaoshizige.utils.DeviceUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * All members are static and the class has no fields. State lives only in the database rows, in
 * DLManager, and in the OfflineResource objects handed to listeners, which are changed and saved
 * again as downloads progress.
 */
public class OfflineResourceManager {

    // 转义单引号, 防止拼接的SQL被注入
    private static String escapeSqlValue(String value) {
        // Doubles each single quote so the value stays inside the quoted SQL literal it is placed
        // in; for example O'Neil becomes O''Neil. Null is returned unchanged, but every caller
        // here already checks for null before calling.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Returns the current user's rows whose lowest-numbered non-empty tag column equals groupName.
     * For group "A", a row with tag1 empty and tag2='A' matches, a row with tag1='A' matches
     * whatever tag2 to tag6 hold, and a row with tag1='X' and tag2='A' does not. Returns null when
     * the storage helper returns null or any exception is thrown.
     */
    public static List<OfflineResource> queryOfflineResourcesInGroup(Context context, String groupName) {
        List<OfflineResource> offlineResourcesToReturn = null;

        try {
            // A null group becomes the empty string, so the branches then compare the tag columns
            // against ''.
            if(groupName == null) {
                groupName = "";
            }
            // Escaped once here and reused by all six Equals fragments below.
            groupName = escapeSqlValue(groupName);

            String tag1Equals = new StringBuilder().append("tag1").append("='").append(groupName).append("'").toString();
            // Each IsNull fragment treats the empty string and SQL NULL alike. Because it contains
            // an or, it is always wrapped in its own parentheses below, which keeps it from
            // binding with the surrounding and.
            String tag1IsNull = new StringBuilder().append("tag1").append("=''").append(" or ").append("tag1").append(" is null").toString();
            String tag2Equals = new StringBuilder().append("tag2").append("='").append(groupName).append("'").toString();
            String tag2IsNull = new StringBuilder().append("tag2").append("=''").append(" or ").append("tag2").append(" is null").toString();
            String tag3Equals = new StringBuilder().append("tag3").append("='").append(groupName).append("'").toString();
            String tag3IsNull = new StringBuilder().append("tag3").append("=''").append(" or ").append("tag3").append(" is null").toString();
            String tag4Equals = new StringBuilder().append("tag4").append("='").append(groupName).append("'").toString();
            String tag4IsNull = new StringBuilder().append("tag4").append("=''").append(" or ").append("tag4").append(" is null").toString();
            String tag5Equals = new StringBuilder().append("tag5").append("='").append(groupName).append("'").toString();
            String tag5IsNull = new StringBuilder().append("tag5").append("=''").append(" or ").append("tag5").append(" is null").toString();
            String tag6Equals = new StringBuilder().append("tag6").append("='").append(groupName).append("'").toString();

            StringBuilder querySqlSb = new StringBuilder();
            // The outer parenthesis opened here groups the six tag branches. This makes the
            // user_id test appended later apply to all of them, not just to the last or branch.
            querySqlSb.append("select * from ").append("offline_resource").append(" where (");

            querySqlSb.append(" (");
            // The tag6 branch matches only when tag1 through tag5 are all empty. Each later branch
            // drops one more emptiness condition.
            querySqlSb.append(tag6Equals)
                    .append(" and (").append(tag5IsNull).append(")")
                    .append(" and (").append(tag4IsNull).append(")")
                    .append(" and (").append(tag3IsNull).append(")")
                    .append(" and (").append(tag2IsNull).append(")")
                    .append(" and (").append(tag1IsNull).append(")");
            querySqlSb.append(")");

            querySqlSb.append(" or (");
            querySqlSb.append(tag5Equals)
                    .append(" and (").append(tag4IsNull).append(")")
                    .append(" and (").append(tag3IsNull).append(")")
                    .append(" and (").append(tag2IsNull).append(")")
                    .append(" and (").append(tag1IsNull).append(")");
            querySqlSb.append(")");

            querySqlSb.append(" or (");
            querySqlSb.append(tag4Equals)
                    .append(" and (").append(tag3IsNull).append(")")
                    .append(" and (").append(tag2IsNull).append(")")
                    .append(" and (").append(tag1IsNull).append(")");
            querySqlSb.append(")");

            querySqlSb.append(" or (");
            querySqlSb.append(tag3Equals)
                    .append(" and (").append(tag2IsNull).append(")")
                    .append(" and (").append(tag1IsNull).append(")");
            querySqlSb.append(")");

            querySqlSb.append(" or (");
            querySqlSb.append(tag2Equals)
                    .append(" and (").append(tag1IsNull).append(")");
            querySqlSb.append(")");

            querySqlSb.append(" or (");
            // No other column is checked here, so any row whose tag1 equals the group matches.
            querySqlSb.append(tag1Equals);
            querySqlSb.append(")");

            // A missing user, or a user with a null id, leaves the filter value as the empty
            // string.
            UserInfo userInfo = UserManager.getInstance(context).getCurUser(context);
            String userIdOfOfflineResources = "";
            if(userInfo != null && userInfo.userId != null) {
                userIdOfOfflineResources = userInfo.userId;
            }
            // 添加用户ID筛选, 查询用户当前的离线资源
            if(querySqlSb.toString().trim().length() > 0) {
                querySqlSb.append(") and ");
            }
            // The user filter is always applied. With nobody logged in it compares against the
            // empty string, so only rows saved with an empty user_id are returned.
            querySqlSb.append("user_id")
                    .append("='").append(escapeSqlValue(userIdOfOfflineResources)).append("'");

            offlineResourcesToReturn = OfflineResourceStorageHelper.queryOfflineResource(context,
                    querySqlSb.toString());
        } catch(Exception e) {
            e.printStackTrace();
        }

        return offlineResourcesToReturn;
    }

    /**
     * Builds a select over offline_resource filtered by every non-null argument. The where keyword
     * is added only when at least one filter exists, so a call with every argument null would
     * select every row of every user. queryOfflineResource always passes a non-null userId, so its
     * queries always carry a user_id test.
     */
    private static String composeQuerySql(String userId, String resourceId, String type, String resourceUrl,
                                          String resourceLocalPath, String tag1, String tag2, String tag3,
                                          String tag4, String tag5, String tag6, String iconUrl,
                                          String iconLocalPath) {
        StringBuilder querySqlSb = new StringBuilder();
        querySqlSb.append("select * from ").append("offline_resource");
        String whereClause = composeWhereClauseViaColumnValues(userId, resourceId, type, resourceUrl, resourceLocalPath, tag1,
                tag2, tag3, tag4, tag5, tag6, iconUrl, iconLocalPath);
        // composeWhereClauseViaColumnValues returns the empty string when every argument is null,
        // and that case leaves the bare select.
        if(whereClause != null && !whereClause.trim().equals("")) {
            querySqlSb.append(" where ").append(whereClause);
        }
        return querySqlSb.toString();
    }

    /**
     * 根据列的值组合子句, 值为null的列不参与筛选
     */
    private static String composeWhereClauseViaColumnValues(String userId, String resourceId, String type, String resourceUrl,
                                                            String resourceLocalPath, String tag1, String tag2, String tag3,
                                                            String tag4, String tag5, String tag6, String iconUrl,
                                                            String iconLocalPath) {
        // Conditions are joined with and in a fixed column order, with user_id last. Only null
        // skips a column: an empty string produces column='' and so filters for empty values.
        // Example: type "pdf" and userId "u" with everything else null give type='pdf' and
        // user_id='u'. Returns the empty string when every argument is null.
        StringBuilder querySqlSb = new StringBuilder();
        if(resourceId != null) {
            // The length test puts and before every condition except the first one added.
            if(querySqlSb.toString().trim().length() > 0) {
                querySqlSb.append(" and ");
            }
            querySqlSb.append("id").append("='").append(escapeSqlValue(resourceId)).append("'");
        }
        if(type != null) {
            if(querySqlSb.toString().trim().length() > 0) {
                querySqlSb.append(" and ");
            }
            querySqlSb.append("type").append("='").append(escapeSqlValue(type)).append("'");
        }
        if(resourceUrl != null) {
            if(querySqlSb.toString().trim().length() > 0) {
                querySqlSb.append(" and ");
            }
            querySqlSb.append("resource_url").append("='").append(escapeSqlValue(resourceUrl)).append("'");
        }
        if(resourceLocalPath != null) {
            if(querySqlSb.toString().trim().length() > 0) {
                querySqlSb.append(" and ");
            }
            querySqlSb.append("resource_local_path").append("='").append(escapeSqlValue(resourceLocalPath)).append("'");
        }
        if(tag1 != null) {
            if(querySqlSb.toString().trim().length() > 0) {
                querySqlSb.append(" and ");
            }
            querySqlSb.append("tag1").append("='").append(escapeSqlValue(tag1)).append("'");
        }
        if(tag2 != null) {
            if(querySqlSb.toString().trim().length() > 0) {
                querySqlSb.append(" and ");
            }
            querySqlSb.append("tag2").append("='").append(escapeSqlValue(tag2)).append("'");
        }
        if(tag3 != null) {
            if(querySqlSb.toString().trim().length() > 0) {
                querySqlSb.append(" and ");
            }
            querySqlSb.append("tag3").append("='").append(escapeSqlValue(tag3)).append("'");
        }
        if(tag4 != null) {
            if(querySqlSb.toString().trim().length() > 0) {
                querySqlSb.append(" and ");
            }
            querySqlSb.append("tag4").append("='").append(escapeSqlValue(tag4)).append("'");
        }
        if(tag5 != null) {
            if(querySqlSb.toString().trim().length() > 0) {
                querySqlSb.append(" and ");
            }
            querySqlSb.append("tag5").append("='").append(escapeSqlValue(tag5)).append("'");
        }
        if(tag6 != null) {
            if(querySqlSb.toString().trim().length() > 0) {
                querySqlSb.append(" and ");
            }
            querySqlSb.append("tag6").append("='").append(escapeSqlValue(tag6)).append("'");
        }
        if(iconUrl != null) {
            if(querySqlSb.toString().trim().length() > 0) {
                querySqlSb.append(" and ");
            }
            querySqlSb.append("icon_url").append("='").append(escapeSqlValue(iconUrl)).append("'");
        }
        if(iconLocalPath != null) {
            if(querySqlSb.toString().trim().length() > 0) {
                querySqlSb.append(" and ");
            }
            querySqlSb.append("icon_local_path").append("='").append(escapeSqlValue(iconLocalPath)).append("'");
        }
        if(userId != null) {
            if(querySqlSb.toString().trim().length() > 0) {
                querySqlSb.append(" and ");
            }
            querySqlSb.append("user_id").append("='").append(escapeSqlValue(userId)).append("'");
        }
        return querySqlSb.toString();
    }

    /**
     * 查询离线资源
     * @param context
     * @param argsInJson    查询参数列表的json串, 比如[{"id":"1"}]. 参数列表为空时查询当前用户的全部离线资源.
     * @return              查询结果列表的json串, 如果返回null则表示参数非法.
     */
    public static String queryOfflineResource(Context context, String argsInJson) {
        // Each object in the JSON list becomes one and-query over the keys it names. The results
        // of all objects are unioned into a HashSet, so a row matched by two objects appears once,
        // as far as OfflineResource equality allows. Keys other than the twelve column names read
        // below are ignored, and a user_id key is never read because the current user always
        // decides. Example: [{"type":"pdf"},{"id":"7"}] returns the current user's pdf rows plus
        // row 7.
        String result = null;

        // Null or an empty string returns null without touching the database; "[]" instead takes
        // the query-all path.
        if(argsInJson != null && !argsInJson.equals("")) {
            HashSet<OfflineResource> offlineResourceCollection = new HashSet<OfflineResource>();
            try {
                Gson gson = new Gson();
                Type queryArgsMapListType = new TypeToken<List<HashMap<String, String>>>(){}.getType();
                List<HashMap<String, String>> queryArgsMapList = gson.fromJson(argsInJson, queryArgsMapListType);
                // Gson yields null for the JSON literal null. That case, like an empty list,
                // selects all of the current user's rows.
                if(queryArgsMapList == null || queryArgsMapList.size() == 0) {
                    List<OfflineResource> argsMapListAll = queryOfflineResource(context, null, null, null, null,
                            null, null, null, null, null, null, null, null);
                    // A null storage result is skipped, so the set stays empty and "[]" is
                    // returned.
                    if (argsMapListAll != null) {
                        offlineResourceCollection.addAll(argsMapListAll);
                    }
                } else {
                    List<OfflineResource> offlineResourceListToAdd;

                    // Every filter missing from an object arrives as null and so places no
                    // condition on that column.
                    for (HashMap<String, String> argsMap : queryArgsMapList) {
                        offlineResourceListToAdd = queryOfflineResource(context,
                                argsMap.get("id"),
                                argsMap.get("type"),
                                argsMap.get("resource_url"),
                                argsMap.get("resource_local_path"),
                                argsMap.get("tag1"),
                                argsMap.get("tag2"),
                                argsMap.get("tag3"),
                                argsMap.get("tag4"),
                                argsMap.get("tag5"),
                                argsMap.get("tag6"),
                                argsMap.get("icon_url"),
                                argsMap.get("icon_local_path"));
                        if (offlineResourceListToAdd != null && offlineResourceListToAdd.size() > 0) {
                            offlineResourceCollection.addAll(offlineResourceListToAdd);
                        }
                    }
                }
            } catch(Exception e) {
                // Malformed JSON and a failing query both end here, so callers cannot tell the two
                // apart from the null result.
                e.printStackTrace();
                // 参数非法
                return null;
            }

            // The set is serialized as a JSON array. An empty set gives "[]", which is different
            // from the null returned for bad input.
            result = new Gson().toJson(offlineResourceCollection);
        }

        return result;
    }

    /**
     * 查询离线资源
     * @param context
     * @param argsInJson    查询参数列表的json串, 比如[{"id":"1"}]. 参数列表为空时查询当前用户的全部离线资源.
     * @return              查询结果列表, 返回null表示参数非法.
     */
    public static HashSet<OfflineResource> queryOfflineResourceList(Context context, String argsInJson) {
        // Uses the same parsing and union as the JSON-returning overload but returns the set
        // itself. Null or empty input gives null. Once parsing starts, an exception is only
        // printed, so the caller gets whatever was collected before it, at worst an empty set,
        // rather than null.
        HashSet<OfflineResource> offlineResourceCollection = null;

        if(argsInJson != null && !argsInJson.equals("")) {
            offlineResourceCollection = new HashSet<OfflineResource>();
            try {
                Gson gson = new Gson();
                Type queryArgsMapListType = new TypeToken<List<HashMap<String, String>>>(){}.getType();
                List<HashMap<String, String>> queryArgsMapList = gson.fromJson(argsInJson, queryArgsMapListType);
                if(queryArgsMapList == null || queryArgsMapList.size() == 0) {
                    List<OfflineResource> argsMapListAll = queryOfflineResource(context, null, null, null, null,
                            null, null, null, null, null, null, null, null);
                    // The storage result is copied directly. A null result throws here, and the
                    // catch below then leaves the empty set created above.
                    offlineResourceCollection = new HashSet<OfflineResource>(argsMapListAll);
                } else {
                    List<OfflineResource> offlineResourceListToAdd;

                    // Results from each object are added to one set, so the returned collection is
                    // the union across all argument objects.
                    for (HashMap<String, String> argsMap : queryArgsMapList) {
                        offlineResourceListToAdd = queryOfflineResource(context,
                                argsMap.get("id"),
                                argsMap.get("type"),
                                argsMap.get("resource_url"),
                                argsMap.get("resource_local_path"),
                                argsMap.get("tag1"),
                                argsMap.get("tag2"),
                                argsMap.get("tag3"),
                                argsMap.get("tag4"),
                                argsMap.get("tag5"),
                                argsMap.get("tag6"),
                                argsMap.get("icon_url"),
                                argsMap.get("icon_local_path"));
                        if (offlineResourceListToAdd != null && offlineResourceListToAdd.size() > 0) {
                            offlineResourceCollection.addAll(offlineResourceListToAdd);
                        }
                    }
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        return offlineResourceCollection;
    }

    /**
     * Runs an and-query over every non-null argument and always adds the logged-in user's id, or
     * the empty string when nobody is logged in. Passing every filter as null lists all rows of
     * that user. Returns null when an exception is thrown or the storage helper returns null.
     */
    public static List<OfflineResource> queryOfflineResource(Context context,
                                                             String resourceId,
                                                             String type,
                                                             String resourceUrl,
                                                             String resourceLocalPath,
                                                             String tag1,
                                                             String tag2,
                                                             String tag3,
                                                             String tag4,
                                                             String tag5,
                                                             String tag6,
                                                             String iconUrl,
                                                             String iconLocalPath) {
        List<OfflineResource> offlineResourceCollection = null;

        try {
            UserInfo userInfo = UserManager.getInstance(context).getCurUser(context);
            String userIdOfOfflineResources = "";
            if(userInfo != null && userInfo.userId != null) {
                userIdOfOfflineResources = userInfo.userId;
            }
            String querySql = composeQuerySql(userIdOfOfflineResources, resourceId, type, resourceUrl, resourceLocalPath,
                    tag1, tag2, tag3, tag4, tag5, tag6, iconUrl, iconLocalPath);
            // composeQuerySql always returns at least the select text, so this check passes
            // whenever no exception was thrown.
            if (querySql != null && !querySql.equals("")) {
                offlineResourceCollection = OfflineResourceStorageHelper.queryOfflineResource(context, querySql);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

        return offlineResourceCollection;
    }

    /**
     * Joins the non-null values for one column with or; for example ("type", {"a", null, "b"})
     * gives type='a' or type='b'. Returns null for a null or empty array, and the empty string
     * when every value is null; composeWhereClauseViaColumnSqls drops both. Every caller in this
     * class passes a single value.
     */
    private static String composeColumnSql(String columnName, String[] columnValuesArray) {
        String result = null;

        if(columnValuesArray != null && columnValuesArray.length > 0) {
            StringBuilder columnSqlSb = new StringBuilder();
            boolean isFirstColumn = true;
            String columnValue;
            for(int i=0; i<columnValuesArray.length; i++) {
                columnValue = columnValuesArray[i];
                if(columnValue != null) {
                    if(isFirstColumn) {
                        isFirstColumn = false;
                    } else {
                        columnSqlSb.append(" or ");
                    }
                    columnSqlSb.append(columnName).append("='").append(escapeSqlValue(columnValue)).append("'");
                }
            }
            result = columnSqlSb.toString();
        }

        return result;
    }

    /**
     * Wraps each non-empty fragment in parentheses before joining them with and. This keeps the or
     * inside a composeColumnSql fragment from mixing with the and between columns. Example:
     * ["type='a' or type='b'", "user_id='u'"] gives (type='a' or type='b') and (user_id='u').
     * Returns null for a null or empty list.
     */
    private static String composeWhereClauseViaColumnSqls(List<String> columnSqlList) {
        String result = null;

        if(columnSqlList != null && columnSqlList.size() > 0) {
            StringBuilder querySqlSb = new StringBuilder();
            String columnSql;
            Iterator<String> columnSqlIterator = columnSqlList.iterator();
            while(columnSqlIterator.hasNext()) {
                columnSql = columnSqlIterator.next();
                if(columnSql != null && columnSql.length() > 0) {
                    if(querySqlSb.toString().trim().length() > 0) {
                        querySqlSb.append(" and ");
                    }
                    querySqlSb.append("(").append(columnSql).append(")");
                }
            }

            result = querySqlSb.toString();
        }

        return result;
    }

    /**
     * Parses a single JSON object, not a list, into a delete statement over offline_resource.
     * Unlike the query path, keys whose value is the empty string are skipped rather than matched
     * against ''. Example: {"type":"pdf"} for user "u" gives delete from offline_resource where
     * (type='pdf') and (user_id='u'). An object with no keys, or the literal null, returns null.
     * Gson parse errors are not caught here; they propagate to deleteOfflineResource.
     */
    private static String composeDeleteSql(Context context, String argsInJson) {
        String result = null;

        if(argsInJson != null && !argsInJson.equals("")) {
            Gson gson = new Gson();
            Type queryArgsMapType = new TypeToken<HashMap<String, String>>(){}.getType();
            Map<String, String> queryArgs = gson.fromJson(argsInJson, queryArgsMapType);

            if (queryArgs != null && queryArgs.size() > 0) {
                StringBuilder deleteSqlBuilder = new StringBuilder();

                deleteSqlBuilder.append("delete from offline_resource");

                String fieldId = queryArgs.get("id");
                String fieldType = queryArgs.get("type");
                String firldResourceUrl = queryArgs.get("resource_url");
                String fieldResourceLocalPath = queryArgs.get("resource_local_path");
                String fieldTag1 = queryArgs.get("tag1");
                String fieldTag2 = queryArgs.get("tag2");
                String fieldTag3 = queryArgs.get("tag3");
                String fieldTag4 = queryArgs.get("tag4");
                String fieldTag5 = queryArgs.get("tag5");
                String fieldTag6 = queryArgs.get("tag6");
                String fieldIconUrl = queryArgs.get("icon_url");
                String fieldIconLocalPath = queryArgs.get("icon_local_path");

                String fieldIdSql = null;

                // Both null and empty values leave the fragment null, so that column places no
                // condition on the delete.
                if (fieldId != null && !fieldId.equals("")) {
                    String[] fieldIdValues = {fieldId};
                    fieldIdSql = composeColumnSql("id", fieldIdValues);
                }

                String fieldTypeSql = null;
                if (fieldType != null && !fieldType.equals("")) {
                    String[] fieldTypeValues = {fieldType};
                    fieldTypeSql = composeColumnSql("type", fieldTypeValues);
                }

                String fieldResourceUrlSql = null;
                if (firldResourceUrl != null && !firldResourceUrl.equals("")) {
                    String[] fieldResourceUrlValues = {firldResourceUrl};
                    fieldResourceUrlSql = composeColumnSql("resource_url", fieldResourceUrlValues);
                }

                String fieldResourceLocalPathSql = null;
                if (fieldResourceLocalPath != null && !fieldResourceLocalPath.equals("")) {
                    String[] fieldResourceLocalPathValues = {fieldResourceLocalPath};
                    fieldResourceLocalPathSql = composeColumnSql("resource_local_path", fieldResourceLocalPathValues);
                }

                String fieldTag1Sql = null;
                if (fieldTag1 != null && !fieldTag1.equals("")) {
                    String[] fieldTag1Values = {fieldTag1};
                    fieldTag1Sql = composeColumnSql("tag1", fieldTag1Values);
                }

                String fieldTag2Sql = null;
                if (fieldTag2 != null && !fieldTag2.equals("")) {
                    String[] fieldTag2Values = {fieldTag2};
                    fieldTag2Sql = composeColumnSql("tag2", fieldTag2Values);
                }

                String fieldTag3Sql = null;
                if (fieldTag3 != null && !fieldTag3.equals("")) {
                    String[] fieldTag3Values = {fieldTag3};
                    fieldTag3Sql = composeColumnSql("tag3", fieldTag3Values);
                }

                String fieldTag4Sql = null;
                if (fieldTag4 != null && !fieldTag4.equals("")) {
                    String[] fieldTag4Values = {fieldTag4};
                    fieldTag4Sql = composeColumnSql("tag4", fieldTag4Values);
                }

                String fieldTag5Sql = null;
                if (fieldTag5 != null && !fieldTag5.equals("")) {
                    String[] fieldTag5Values = {fieldTag5};
                    fieldTag5Sql = composeColumnSql("tag5", fieldTag5Values);
                }

                String fieldTag6Sql = null;
                if (fieldTag6 != null && !fieldTag6.equals("")) {
                    String[] fieldTag6Values = {fieldTag6};
                    fieldTag6Sql = composeColumnSql("tag6", fieldTag6Values);
                }

                String fieldIconUrlSql = null;
                if (fieldIconUrl != null && !fieldIconUrl.equals("")) {
                    String[] fieldIconUrlValues = {fieldIconUrl};
                    fieldIconUrlSql = composeColumnSql("icon_url", fieldIconUrlValues);
                }

                String fieldIconLocalPathSql = null;
                if (fieldIconLocalPath != null && !fieldIconLocalPath.equals("")) {
                    String[] fieldIconLocalPathValues = {fieldIconLocalPath};
                    fieldIconLocalPathSql = composeColumnSql("icon_local_path", fieldIconLocalPathValues);
                }

                UserInfo userInfo = UserManager.getInstance(context).getCurUser(context);
                String userIdOfOfflineResources = "";
                if(userInfo != null && userInfo.userId != null) {
                    userIdOfOfflineResources = userInfo.userId;
                }
                // The id comes from the current user, never from the arguments, so a user_id key
                // in the JSON has no effect. Even an empty id yields the non-empty fragment
                // user_id='', so every statement built here has a where clause.
                String userIdCloumnSql = composeColumnSql("user_id", new String[]{userIdOfOfflineResources});

                // Fragments are collected in column order, only non-empty ones are kept, and
                // user_id is added last.
                List<String> whereClauseSqlList = new LinkedList<String>();
                if(fieldIdSql != null && fieldIdSql.length() > 0) {
                    whereClauseSqlList.add(fieldIdSql);
                }
                if(fieldTypeSql != null && fieldTypeSql.length() > 0) {
                    whereClauseSqlList.add(fieldTypeSql);
                }
                if(fieldResourceUrlSql != null && fieldResourceUrlSql.length() > 0) {
                    whereClauseSqlList.add(fieldResourceUrlSql);
                }
                if(fieldResourceLocalPathSql != null && fieldResourceLocalPathSql.length() > 0) {
                    whereClauseSqlList.add(fieldResourceLocalPathSql);
                }
                if(fieldTag1Sql != null && fieldTag1Sql.length() > 0) {
                    whereClauseSqlList.add(fieldTag1Sql);
                }
                if(fieldTag2Sql != null && fieldTag2Sql.length() > 0) {
                    whereClauseSqlList.add(fieldTag2Sql);
                }
                if(fieldTag3Sql != null && fieldTag3Sql.length() > 0) {
                    whereClauseSqlList.add(fieldTag3Sql);
                }
                if(fieldTag4Sql != null && fieldTag4Sql.length() > 0) {
                    whereClauseSqlList.add(fieldTag4Sql);
                }
                if(fieldTag5Sql != null && fieldTag5Sql.length() > 0) {
                    whereClauseSqlList.add(fieldTag5Sql);
                }
                if(fieldTag6Sql != null && fieldTag6Sql.length() > 0) {
                    whereClauseSqlList.add(fieldTag6Sql);
                }
                if(fieldIdSql != null && fieldIdSql.length() > 0) {
                    whereClauseSqlList.add(fieldIdSql);
                }
                if(fieldIconUrlSql != null && fieldIconUrlSql.length() > 0) {
                    whereClauseSqlList.add(fieldIconUrlSql);
                }
                if(fieldIconLocalPathSql != null && fieldIconLocalPathSql.length() > 0) {
                    whereClauseSqlList.add(fieldIconLocalPathSql);
                }
                if(userIdCloumnSql != null && userIdCloumnSql.length() > 0) {
                    whereClauseSqlList.add(userIdCloumnSql);
                }
                // With the user fragment always present, this clause is never empty for a parsed,
                // non-empty object.
                String whereClause = composeWhereClauseViaColumnSqls(whereClauseSqlList);
                if(whereClause != null && whereClause.trim().length() > 0) {
                    deleteSqlBuilder.append(" where ").append(whereClause);
                }
                result = deleteSqlBuilder.toString();
            }
        }

        return result;
    }

    /**
     * 删除离线资源
     * @param context
     * @param argsInJson    删除条件的json串, 比如{"id":"1"}. 传入null或空串时不删除任何数据.
     * @return              是否删除成功
     */
    public static boolean deleteOfflineResource(Context context, String argsInJson) {
        // Starts as true, so null or empty input, and input that composes to no statement such as
        // {}, report success without deleting anything. Any exception, including malformed JSON
        // from composeDeleteSql, yields false.
        boolean result = true;

        if(argsInJson != null && !argsInJson.equals("")) {
            try {
                String deleteOfflineResourceSql = composeDeleteSql(context, argsInJson);
                if (deleteOfflineResourceSql != null && !deleteOfflineResourceSql.equals("")) {
                    result = OfflineResourceStorageHelper.deleteOfflineResource(context, deleteOfflineResourceSql);
                }
            } catch(Exception e) {
                result = false;
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * 删除数据库存储的离线资源对象, 注意, 这仅是删除存储的数据, 如果离线资源正在下载, 需要调用OfflineResourceManager.deleteDownloadOfflineResource()来删除正在下载的离线资源.
     * @param context
     * @param offlineResourceToDel   待删除的离线资源对象
     * @return          是否删除成功
     */
    public static boolean deleteOfflineResource(Context context, OfflineResource offlineResourceToDel) {
        // Returns true for a null argument. A missing user id is filled in on the passed object
        // itself with the current user's id, or the empty string, so the caller's object is
        // changed before it is handed to the storage helper.
        boolean result = true;

        if(offlineResourceToDel != null) {
            try {
                if (offlineResourceToDel.getUserId() == null || offlineResourceToDel.getUserId().length() <= 0) {
                    UserInfo curUser = UserManager.getInstance(context).getCurUser(context);
                    String userIdOfOfflineResource = "";
                    if(curUser != null && curUser.userId != null) {
                        userIdOfOfflineResource = curUser.userId;
                    }
                    offlineResourceToDel.setUserId(userIdOfOfflineResource);
                }
                result = OfflineResourceStorageHelper.deleteOfflineResource(context, offlineResourceToDel);
            } catch (Exception e) {
                result = false;
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * 保存离线资源
     * @param context
     * @param argsInJson    资源列表的json串
     * @param isDownloadResource    是否同时下载资源
     * @return          保存结果
     */
    public static boolean saveOfflineResourceAndDownload(Context context, String argsInJson,
                                                         boolean isDownloadResource) {
        // Returns true for null or empty input without doing anything. A JSON array that is empty
        // or the literal null returns false.
        boolean result = true;

        if(argsInJson != null && !argsInJson.equals("")) {
            try {
                Gson gson = new Gson();
                OfflineResource[] offlineResourceArray = gson.fromJson(argsInJson, OfflineResource[].class);
                if (offlineResourceArray != null && offlineResourceArray.length > 0) {
                    // 计算待保存的离线资源总大小
                    long totalOfflineResourceSize = 0;
                    // Sums getRemoteSize over all entries and checks the total once against
                    // external storage before any row is saved, so a batch that fails the check
                    // saves nothing. Example: entries of 10 MB and 30 MB are checked as 40 MB.
                    for(OfflineResource r : offlineResourceArray) {
                        if(r != null) {
                            totalOfflineResourceSize += r.getRemoteSize();
                        }
                    }
                    // 检测空间是否足够
                    if(!DeviceUtil.hasEnoughExternalSpace(totalOfflineResourceSize)) {
                        result = false;
                        Toast.makeText(context, "添加任务失败，存储空间不足", Toast.LENGTH_LONG).show();
                    } else {
                        // 检测用户是否已登陆
                        UserInfo currentUser = UserManager.getInstance(context).getCurUser(context);
                        String userIdOfOfflineResources = "";
                        if (currentUser != null && currentUser.userId != null) {
                            userIdOfOfflineResources = currentUser.userId;
                        }
                        // Saving requires a logged-in user. saveOfflineResource would store an
                        // empty id, but this method refuses one instead.
                        if (userIdOfOfflineResources.isEmpty()) {
                            result = false;
                            Toast.makeText(context, "添加任务失败，请先登录", Toast.LENGTH_LONG).show();
                        } else {
                            List<OfflineResource> originalOfflineResourceCollection;

                            for (OfflineResource offlineResource : offlineResourceArray) {
                                if (offlineResource != null) {
                                    // 检测离线资源是否已离线在本地, 如果存在, 则沿用原先的创建时间
                                    offlineResource.setUserId(userIdOfOfflineResources);
                                    // The user id has just been overwritten with the current
                                    // user's id, whatever the JSON held. The lookup matches every
                                    // non-null field of the incoming entry except type, which is
                                    // passed as null, so a change of type alone still finds the
                                    // stored row.
                                    originalOfflineResourceCollection = queryOfflineResource(context,
                                            offlineResource.getId(), null, offlineResource.getResourceUrl(),
                                            offlineResource.getResourceLocalPath(), offlineResource.getTag1(),
                                            offlineResource.getTag2(), offlineResource.getTag3(), offlineResource.getTag4(),
                                            offlineResource.getTag5(), offlineResource.getTag6(),
                                            offlineResource.getIconUrl(),
                                            offlineResource.getIconLocalPath());
                                    // Only the first non-null stored row counts: its createTime is
                                    // kept and updateTime is set to now. When no row matches,
                                    // createTime and updateTime stay as parsed from the JSON.
                                    if (originalOfflineResourceCollection != null && originalOfflineResourceCollection.size() > 0) {
                                        for (OfflineResource originalOfflineResource : originalOfflineResourceCollection) {
                                            if(originalOfflineResource != null) {
                                                offlineResource.setCreateTime(originalOfflineResource.getCreateTime());
                                                offlineResource.setUpdateTime((new Date()).getTime());
                                                break;
                                            }
                                        }
                                    }

                                    boolean saveResult;
                                    // Both branches save first. With downloading on,
                                    // downloadOfflineResource runs whether or not the save
                                    // succeeded, and it receives the application context rather
                                    // than the caller's context.
                                    if(isDownloadResource) {
                                        saveResult = saveOfflineResource(context, offlineResource);
                                        // 启动下载离线资源, 后续通过事件总线上报下载进度
                                        downloadOfflineResource(App.getInstance().getApplicationContext(), offlineResource);
                                    } else {
                                        saveResult = saveOfflineResource(context, offlineResource);
                                    }
                                    // The loop stops at the first failed save. Entries saved
                                    // before it stay saved, and downloads already started keep
                                    // running.
                                    if (!saveResult) {
                                        result = false;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    result = false;
                }
            } catch (Exception e) {
                result = false;
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Returns true for null input and false when the storage helper throws. It fills an empty user
     * id on the given object in place, using the empty string when nobody is logged in, so
     * anonymous saves are stored under user_id ''. The download listeners call this on every
     * progress callback to record status and local size.
     */
    public static boolean saveOfflineResource(Context context, OfflineResource offlineResourceToSave) {
        boolean result = true;

        if(offlineResourceToSave != null) {
            try {
                if (offlineResourceToSave.getUserId() == null || offlineResourceToSave.getUserId().length() <= 0) {
                    UserInfo curUser = UserManager.getInstance(context).getCurUser(context);
                    String userIdOfOfflineResource = "";
                    if(curUser != null && curUser.userId != null) {
                        userIdOfOfflineResource = curUser.userId;
                    }
                    offlineResourceToSave.setUserId(userIdOfOfflineResource);
                }
                result = OfflineResourceStorageHelper.saveOfflineResource(context, offlineResourceToSave);
            } catch (Exception e) {
                result = false;
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * 打开PDF资源, 本地未就绪时先保存并下载
     */
    public static void viewPDF(Application context, Activity currentActivity, String argsInJson) {
        // Copying the set into a list gives index access to its contents.
        List<OfflineResource> offlineResources = new ArrayList<OfflineResource>(queryOfflineResourceList(context, argsInJson));

        if(offlineResources != null && offlineResources.size() > 0) {
            // When several rows match, the set's iteration order decides which one is opened.
            OfflineResource pdfResource = offlineResources.get(0);
            // A ready resource is opened straight from its local path in MuPDFActivity. Otherwise,
            // if a download for the same URL is already running, only a toast is shown, so a
            // second dialog and task are not started.
            if (pdfResource.isReadyToUse()) {
                Intent intent = new Intent(currentActivity, MuPDFActivity.class);
                intent.setAction(Intent.ACTION_VIEW);
                intent.setType("application/pdf");
                intent.setData(Uri.fromFile(new File(pdfResource.getResourceLocalPath())));
                currentActivity.startActivity(intent);
            } else {
                if(DLManager.getInstance(App.getInstance()).isDownloading(pdfResource.getResourceUrl())) {
                    Toast.makeText(currentActivity, "正在下载请稍等", Toast.LENGTH_SHORT).show();
                } else {
                    // A one-element array lets the dialog's button listener change a flag that the
                    // download listener reads later. A plain local captured by the anonymous
                    // classes could not be reassigned.
                    final boolean shouldViewPDFAfterDownloadOrNot[] = new boolean[]{true};
                    downloadPDFAndView(pdfResource, shouldViewPDFAfterDownloadOrNot, currentActivity);
                }
            }
        } else {
            // Nothing is stored yet, so the entry is saved without downloading, read back, and
            // downloaded behind the dialog only when the second query returns exactly one row. A
            // failed save, for example no space or no login, ends here after the save's own toast.
            if(saveOfflineResourceAndDownload(context, argsInJson, false)) {
                offlineResources = new ArrayList<OfflineResource>(queryOfflineResourceList(context, argsInJson));
                if(offlineResources != null && offlineResources.size() == 1) {
                    OfflineResource pdfResource = offlineResources.get(0);
                    final boolean shouldViewPDFAfterDownloadOrNot[] = new boolean[]{true};
                    downloadPDFAndView(pdfResource, shouldViewPDFAfterDownloadOrNot, currentActivity);
                }
            }
        }
    }

    /**
     * Shows a non-cancelable progress dialog and starts the download; all listener updates go to
     * the dialog's views and the shared flag. The positive button hides the dialog and clears the
     * flag, so the download continues but the file is not opened. The negative button hides the
     * dialog and cancels the task in DLManager. The file is written into the parent directory and
     * under the name of getResourceLocalPath, so that path must be set before this is called.
     */
    private static void downloadPDFAndView(final OfflineResource pdfResource,
                                           final boolean shouldViewPDFAfterDownloadOrNot[], final Activity currentActivity) {
        LayoutInflater inflater = LayoutInflater.from(currentActivity);
        View pdfDownloadView = inflater.inflate(R.layout.pdf_progress_dialog, null);

        final Dialog pdfDownloadDialog = new Dialog(currentActivity);
        // ColorDrawable(0) is fully transparent, so only the inflated layout's own background
        // shows.
        pdfDownloadDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        // Back presses and outside taps are ignored, so the two buttons are the only way to close
        // the dialog before the download ends.
        pdfDownloadDialog.setCancelable(false);
        pdfDownloadDialog.setContentView(pdfDownloadView);

        TextView title = (TextView) pdfDownloadView.findViewById(R.id.title);
        title.setText("正在下载" + " " + pdfResource.getResourceName());

        View yesBtn = pdfDownloadView.findViewById(R.id.positive);
        yesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pdfDownloadDialog.dismiss();
                shouldViewPDFAfterDownloadOrNot[0] = false;
            }
        });

        View cancelBtn = pdfDownloadView.findViewById(R.id.negative);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pdfDownloadDialog.dismiss();
                DLManager.getInstance(App.getInstance()).dlCancel(pdfResource.getResourceUrl());
            }
        });

        final ProgressBar bar = (ProgressBar) pdfDownloadView.findViewById(R.id.progressbar);
        final TextView progressPercent = (TextView) pdfDownloadView.findViewById(R.id.progressPercent);

        // The dialog is shown before dlStart, so the progress callbacks always have visible views
        // to update.
        pdfDownloadDialog.show();

        DLManager.getInstance(App.getInstance()).dlStart(pdfResource.getResourceUrl(),
                new File(pdfResource.getResourceLocalPath()).getParent(),
                new File(pdfResource.getResourceLocalPath()).getName(),
                (int) pdfResource.getRemoteSize(),
                new DLTaskListener() {
                    @Override
                    public void onError(DownloadException error) {
                        // The dialog is closed first, whatever the error, and the reason is
                        // reported through a ShowToastEvent on the default EventBus.
                        pdfDownloadDialog.dismiss();
                        EventBus.getDefault().post(new ShowToastEvent("下载 " + pdfResource.getResourceName() + "失败, 原因: " + error.getErrorMsgForUser()));
                        // Only this error type also cancels the task in DLManager; other errors
                        // leave the task as DLManager has it.
                        if(error.getErrorType() == Conf.DownloadError.DOWNLOAD_ERROR_THREAD_START_BIGGER_END) {
                            DLManager.getInstance(App.getInstance()).dlCancel(pdfResource.getResourceUrl());
                        }
                        // The failed status is saved before the state event is posted, so a
                        // subscriber that re-reads the row sees the new status.
                        pdfResource.setStatus(OfflineResource.OfflineResourceStatus.DOWNLOAD_FAILED);
                        OfflineResourceManager.saveOfflineResource(App.getInstance(), pdfResource);
                        EventBus.getDefault().post(new DownloadStateChangeEvent(pdfResource.getResourceUrl(), 2005));

                        StatisticsManager.sendStatisticsForDownloadOfflineResourceResult(pdfResource.getId(), false, error.getErrorType().errorCode(), error.getErrorMsgForDev());
                    }

                    @Override
                    public void onFinish(File file) {
                        super.onFinish(file);
                        // The successful status is saved and the events and statistic are sent
                        // before the decision whether to open the file.
                        pdfResource.setStatus(OfflineResource.OfflineResourceStatus.DOWNLOAD_SUCCESSFUL);
                        OfflineResourceManager.saveOfflineResource(App.getInstance(), pdfResource);
                        EventBus.getDefault().post(new DownloadStateChangeEvent(pdfResource.getResourceUrl(), 2004));
                        EventBus.getDefault().post(new ShowToastEvent(pdfResource.getResourceName() + " 下载成功"));

                        StatisticsManager.sendStatisticsForDownloadOfflineResourceResult(pdfResource.getId(), true, 0, "");

                        // The file is opened only if the positive button was not pressed. When the
                        // flag was cleared, that button has already dismissed the dialog.
                        if(shouldViewPDFAfterDownloadOrNot[0]) {
                            pdfDownloadDialog.dismiss();
                            Intent intent = new Intent(currentActivity, MuPDFActivity.class);
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.setType("application/pdf");
                            intent.setData(Uri.fromFile(new File(pdfResource.getResourceLocalPath())));
                            currentActivity.startActivity(intent);
                        }
                    }

                    @Override
                    public void onProgress(int progress, long total, long downloaded) {
                        // Each callback updates the bar and also saves the row again with the
                        // downloaded byte count and running status, so the database follows the
                        // dialog.
                        bar.setProgress(progress);
                        pdfResource.setLocalSize(downloaded);
                        pdfResource.setStatus(OfflineResource.OfflineResourceStatus.DOWNLOAD_RUNNING);
                        OfflineResourceManager.saveOfflineResource(App.getInstance(), pdfResource);

                        EventBus.getDefault().post(new DownloadStateChangeEvent(2007, progress, pdfResource.getResourceUrl(), total, downloaded));
                    }
                });
    }

    /**
     * Marks the resource pending and saves it before dlStart, so the row holds that status even
     * before the first callback arrives. Callbacks change the same OfflineResource object and save
     * it again, posting the same state codes as the PDF path; the onStart, onConnect and
     * single-argument onProgress overrides only call DLTaskListener. The start statistic is sent
     * after dlStart returns.
     */
    public static void downloadOfflineResource(final Context context, final OfflineResource offlineResource) {
        offlineResource.setStatus(OfflineResource.OfflineResourceStatus.DOWNLOAD_PENDING);
        OfflineResourceManager.saveOfflineResource(context, offlineResource);

        final long[] downloadLengthPre = {0};
        DLManager.getInstance(context).dlStart(offlineResource.getResourceUrl(),
                new File(offlineResource.getResourceLocalPath()).getParent(),
                new File(offlineResource.getResourceLocalPath()).getName(),
                (int) offlineResource.getRemoteSize(),
                new DLTaskListener() {
                    @Override
                    public void onStart(String fileName, String realUrl) {
                        super.onStart(fileName, realUrl);
                    }

                    @Override
                    public boolean onConnect(int type, String msg) {
                        return super.onConnect(type, msg);
                    }

                    @Override
                    public void onProgress(int progress) {
                        super.onProgress(progress);
                    }

                    @Override
                    public void onError(DownloadException ex) {
                        // As in the PDF path, only this error type also cancels the task in
                        // DLManager.
                        if(ex.getErrorType() == Conf.DownloadError.DOWNLOAD_ERROR_THREAD_START_BIGGER_END){
                            DLManager.getInstance(context).dlCancel(offlineResource.getResourceUrl());
                        }
                        EventBus.getDefault().post(new ShowToastEvent(offlineResource.getResourceName() + " 下载失败:" + ex.getErrorMsgForUser()));
                        // Status is saved as failed before the state event, matching the order
                        // used on success.
                        offlineResource.setStatus(OfflineResource.OfflineResourceStatus.DOWNLOAD_FAILED);
                        OfflineResourceManager.saveOfflineResource(context, offlineResource);
                        EventBus.getDefault().post(new DownloadStateChangeEvent(offlineResource.getResourceUrl(), 2005));
                        StatisticsManager.sendStatisticsForDownloadOfflineResourceResult(offlineResource.getId(), false, ex.getErrorType().errorCode(), ex.getErrorMsgForDev());
                    }

                    @Override
                    public void onFinish(File file) {
                        super.onFinish(file);
                        // Marks the resource successful and records the result; the row then reads
                        // as downloaded for later calls such as viewPDF's isReadyToUse check.
                        offlineResource.setStatus(OfflineResource.OfflineResourceStatus.DOWNLOAD_SUCCESSFUL);
                        OfflineResourceManager.saveOfflineResource(context, offlineResource);
                        EventBus.getDefault().post(new DownloadStateChangeEvent(offlineResource.getResourceUrl(), 2004));
                        EventBus.getDefault().post(new ShowToastEvent(offlineResource.getResourceName() + " 下载成功"));
                        StatisticsManager.sendStatisticsForDownloadOfflineResourceResult(offlineResource.getId(), true, 0, "");
                    }

                    @Override
                    public void onProgress(int progress, long fileSize, long downloaded) {
                        // Local size and running status are saved on every progress callback,
                        // which means one database write per progress report.
                        offlineResource.setLocalSize(downloaded);
                        offlineResource.setStatus(OfflineResource.OfflineResourceStatus.DOWNLOAD_RUNNING);
                        downloadLengthPre[0] = downloaded;
                        OfflineResourceManager.saveOfflineResource(context, offlineResource);
                        EventBus.getDefault().post(new DownloadStateChangeEvent(2007, progress, offlineResource.getResourceUrl(), fileSize, downloaded));
                    }
                });

        StatisticsManager.sendStatisticsForStartDownloadOfflineResource(offlineResource.getId());
    }

    /**
     * Stops the DLManager task for the URL and saves the object with whatever status and local
     * size it currently holds; this method does not change the status itself.
     */
    public static void pauseDownloadOfflineResource(Context context, OfflineResource offlineResource) {
        DLManager.getInstance(context).dlStop(offlineResource.getResourceUrl());
        OfflineResourceManager.saveOfflineResource(context, offlineResource);
    }

    /**
     * Cancels the task first, then removes the row through the object overload of
     * deleteOfflineResource, which may fill in the user id. Finally it deletes the file at the
     * local path and the sibling file with a .tmp suffix. The results of File.delete are ignored,
     * so a file that does not exist causes no error.
     */
    public static void deleteDownloadOfflineResource(Context context, OfflineResource offlineResource) {
        DLManager.getInstance(context).dlCancel(offlineResource.getResourceUrl());
        OfflineResourceManager.deleteOfflineResource(context, offlineResource);
        new File(offlineResource.getResourceLocalPath()).delete();
        new File(offlineResource.getResourceLocalPath() + ".tmp").delete();
    }
}
