/*
 * Opens the application's SQLite database through ORMLite and hands out typed DAOs for its tables.
 * One instance is shared through getInstance. onCreate builds every table at the current schema
 * version. onUpgrade applies cumulative steps chosen by the old version number, so a database from
 * any older version receives each later change. DAOs are created on first request and cached in
 * fields; close() clears them so they are fetched again after the helper is reopened.
 */
package com.valdelio.ebooksystem_jiaoshizige.app;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.valdelio.ebooksystem_jiaoshizige.data.downloader.Bean;
import com.valdelio.ebooksystem_jiaoshizige.knowledge.data.local.KnowledgeMeta;
import com.valdelio.ebooksystem_jiaoshizige.mediaplay.VideoProgress;
import com.valdelio.ebooksystem_jiaoshizige.user.bookmark.Bookmark;
import com.valdelio.ebooksystem_jiaoshizige.user.collection.Collection;
import com.valdelio.ebooksystem_jiaoshizige.user.data.general.UserData;
import com.valdelio.ebooksystem_jiaoshizige.user.data.offlinestore.OfflineResource;
import com.valdelio.ebooksystem_jiaoshizige.user.logic.UserInfo;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

public class AppSqliteHelper extends OrmLiteSqliteOpenHelper{
	private static final String TAG = AppSqliteHelper.class.getSimpleName();
	/**
	 * The first context passed to getInstance is kept, and later calls ignore their argument.
	 */
	private static AppSqliteHelper INSTANCE = null;
	private Dao<Bean, Integer>						beanDao = null;
	private Dao<KnowledgeMeta, Integer>				knowledgeMetaDao = null;
	private Dao<UserInfo, Integer>					userInfoDao = null;
	private Dao<AppState, Integer>					appStateDao = null;
	private Dao<Bookmark, Integer>					bookmarkDao = null;
	private Dao<Collection, Integer>				collectionDao = null;
	private Dao<UserData, Integer>                  userDataDao = null;
	private Dao<OfflineResource, Integer>           offlineResourceDao = null;
    private Dao<VideoProgress, Integer>             videoProgressDao = null;

    private AppSqliteHelper(Context context){
		// Schema version 7: when it is raised, onUpgrade runs with the stored old version, and
		// each new change needs its own step there.
		super(context, "ebooksystem_jiaoshizige.db", null, 7);
	}

	public static AppSqliteHelper getInstance(Context  ctx){
		if(INSTANCE  ==  null){
			INSTANCE  =  new AppSqliteHelper(ctx);  
		}
		return INSTANCE;
	}

	/**
	 * This is called when the database is first created. Usually you should call createTable statements here to create
	 * the tables that will store your data.
	 */

	@Override
	public void onCreate(SQLiteDatabase database,
			ConnectionSource connectionSource) {
		// All nine tables are created inside one try, so if one creation throws, the tables after
		// it in the list are not created.
		try {
			TableUtils.createTable(connectionSource, Bean.class);
			TableUtils.createTable(connectionSource, KnowledgeMeta.class);
			TableUtils.createTable(connectionSource, UserInfo.class);
			TableUtils.createTable(connectionSource, AppState.class);
			TableUtils.createTable(connectionSource, Bookmark.class);
			TableUtils.createTable(connectionSource, Collection.class);
			TableUtils.createTable(connectionSource, UserData.class);
			TableUtils.createTable(connectionSource, OfflineResource.class);
            TableUtils.createTable(connectionSource, VideoProgress.class);
		} catch (SQLException e) {
			Log.e(TAG,"创建数据库失败", e);
			e.printStackTrace();
		}
	}
	
	@Override  
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion){  
        // Only this DAO's executeRawNoArgs is used, and it also runs statements against other
        // tables (download_bean, offline_resource). If it cannot be obtained, no upgrade step
        // runs.
        Dao<KnowledgeMeta, Integer> rawSqlDao =  null;
		try {
			rawSqlDao = getKnowledgeMetaDao();
		} catch (SQLException e) {
			Log.e(TAG,"更新数据库失败", e);
			e.printStackTrace();
		}
		if(rawSqlDao!= null){
			// The checks are separate ifs, not else-ifs, so every step from the old version onward
			// runs. For example, oldVersion 3 adds download_bean.user_data, creates
			// offline_resource, adds offline_resource.subject and creates the VideoProgress table.
			// Each step has its own try, so one failure does not stop the later steps.
			if (oldVersion <= 1) {
				try{
					String sql = "ALTER TABLE knowledge_meta ADD create_time INTEGER DEFAULT 0";
					rawSqlDao.executeRawNoArgs(sql);
				}
				catch(SQLException e){
						Log.e(TAG,"更新数据库失败", e);
						e.printStackTrace();
				}
			}
			if (oldVersion <= 2) {
				try{
					TableUtils.createTable(connectionSource, UserData.class);
				}
				catch(SQLException e){
						Log.e(TAG,"更新数据库失败", e);
						e.printStackTrace();
				}
			}
			if(oldVersion<=3){
				try{
					String sql = "ALTER TABLE download_bean ADD user_data TEXT DEFAULT ''";
					rawSqlDao.executeRawNoArgs(sql);
				}
				catch(SQLException e){
						Log.e(TAG,"更新数据库失败", e);
						e.printStackTrace();
				}
			}
			if(oldVersion<= 4){
				try{
					TableUtils.createTable(connectionSource, OfflineResource.class);
				}
				catch(SQLException e){
						Log.e(TAG,"更新数据库失败", e);
						e.printStackTrace();
				}
			}
			if(oldVersion <=5){
				try{
					String sql = "ALTER TABLE offline_resource ADD subject INTEGER DEFAULT 0";
					rawSqlDao.executeRawNoArgs(sql);
				}
				catch(SQLException e){
					Log.e(TAG,"更新数据库失败", e);
					e.printStackTrace();
				}
			}
            // Covers old versions 6 and below; for oldVersion 6 this is the only step that runs.
            if(oldVersion < 7){

                    try{
                        TableUtils.createTable(connectionSource, VideoProgress.class);
                    }
                    catch(SQLException e){
                        Log.e(TAG,"更新数据库失败", e);
                        e.printStackTrace();
                    }
            }
		}
    }  
	
	
	@Override
	public void close(){
		// Clearing the cached DAOs after closing forces each getter to call getDao again on the
		// next use.
		super.close();
		beanDao  = null;
		knowledgeMetaDao = null;
		userInfoDao = null;
		appStateDao = null;
		collectionDao = null;
        userDataDao = null;
        offlineResourceDao = null;
        videoProgressDao = null;
        bookmarkDao = null;
	}
	
	/**
	 * Return the bean accessor class for rows in a table.
	 */
	public Dao<Bean, Integer> getBeanDao() throws SQLException{
		// Created on first call and then reused until close() clears it; every getter below
		// follows the same pattern.
		if(beanDao == null)
			beanDao = getDao(Bean.class);
		
		return beanDao;
	}
	
	/**
	 * Return knowledge meta accessor class for rows in a table.
	 */
	public Dao<KnowledgeMeta, Integer> getKnowledgeMetaDao() throws SQLException
	{
		if(knowledgeMetaDao == null)
			knowledgeMetaDao = getDao(KnowledgeMeta.class);
		
		return knowledgeMetaDao;
	}
	
	
	public Dao<UserInfo, Integer> getUserInfoDao() throws SQLException
	{
		if(userInfoDao == null)
			userInfoDao = getDao(UserInfo.class);
		
		return userInfoDao;
	}
	
	public Dao<AppState, Integer> getAppStateDao() throws SQLException
	{
		if(appStateDao == null)
			appStateDao = getDao(AppState.class);
		
		return appStateDao;
	}
	
	public Dao<Bookmark, Integer> getBookmarkDao() throws SQLException {
		if(bookmarkDao == null)
			bookmarkDao = getDao(Bookmark.class);
		return bookmarkDao;
	}
	
	public Dao<Collection, Integer> getCollectionDao() throws SQLException {
		if(collectionDao == null)
			collectionDao = getDao(Collection.class);
		return collectionDao;
	}
	
	public Dao<UserData, Integer> getUserDataDao() throws SQLException{
		// The UserData table exists from schema 3 on, through onCreate or the upgrade step for
		// oldVersion 2 or below.
		if(userDataDao == null)
			userDataDao = getDao(UserData.class);
		
		return userDataDao;
    }
	
	public Dao<OfflineResource, Integer> getOfflineResourceDao() throws SQLException{
		// The OfflineResource table exists from schema 5 on; its subject column is added for old
		// versions 5 and below.
		if(offlineResourceDao == null){
			offlineResourceDao = getDao(OfflineResource.class);
		}
		return offlineResourceDao;
	}

    public Dao<VideoProgress, Integer> getVideoProgressDao() throws SQLException{
        // The VideoProgress table exists only from schema 7, created in onCreate or in the upgrade
        // step for old versions below 7.
        if(videoProgressDao == null){
            videoProgressDao = getDao(VideoProgress.class);
        }
        return videoProgressDao;
    }
}
