/*
 * Stores download progress in the SQLite database mtdownloader.db through one shared helper.
 * task_info holds one row per download keyed by its base URL, with file, real URL, total length,
 * expected size and progress; thread_info holds one row per range keyed by id, with its next and
 * last byte. Inserts replace a row with the same key, updates change only the progress or a
 * range's start and real URL, and deletes go by key or by base URL. The query and write methods
 * are synchronized on the one instance, so calls from download threads do not interleave.
 */
package com.valdelio.ebooksystem_jiaoshizige.data.mtdownloader.bizs;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.valdelio.ebooksystem_jiaoshizige.data.mtdownloader.entities.TaskInfo;
import com.valdelio.ebooksystem_jiaoshizige.data.mtdownloader.entities.ThreadInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps each download (task row, by base URL) and what each of its ranges still has to fetch
 * (thread row, by id), so that a stopped download resumes where it stopped.
 */
final class DBManager extends SQLiteOpenHelper {

	private static DBManager sManager;

	private DBManager(Context context) {
		super(context, "mtdownloader.db", null, 1);
	}

	static synchronized DBManager getInstance(Context context) {
		if (sManager == null) {
			// The application context is kept, so the singleton holds no activity; the first
			// caller's context is the one used.
			sManager = new DBManager(context.getApplicationContext());
		}
		return sManager;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs once, when the database file does not exist yet.
		db.execSQL("CREATE TABLE task_info (base_url TEXT PRIMARY KEY, real_url TEXT, file_path TEXT, "
				+ "progress INTEGER, length INTEGER, expect_size INTEGER)");
		db.execSQL("CREATE TABLE thread_info (id TEXT PRIMARY KEY, base_url TEXT, real_url TEXT, "
				+ "file_path TEXT, start INTEGER, end INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	synchronized TaskInfo queryTaskInfoByUrl(String baseUrl) {
		Cursor c = getReadableDatabase().rawQuery(
				"SELECT file_path, real_url, progress, length, expect_size FROM task_info WHERE base_url = ?",
				new String[] { baseUrl });
		try {
			// No row for the URL gives null, which tells the caller the download has not been
			// recorded.
			if (!c.moveToFirst()) {
				return null;
			}
			// Columns are read by their position in the SELECT list, so the two must change
			// together.
			return new TaskInfo(new File(c.getString(0)), baseUrl, c.getString(1), c.getInt(2), c.getInt(3), c.getInt(4));
		} finally {
			c.close();
		}
	}

	synchronized void insertTaskInfo(TaskInfo info) {
		// INSERT OR REPLACE makes a second insert for the same base URL overwrite the first
		// instead of failing.
		getWritableDatabase().execSQL(
				"INSERT OR REPLACE INTO task_info (base_url, real_url, file_path, progress, length, expect_size) VALUES (?, ?, ?, ?, ?, ?)",
				new Object[] { info.baseUrl, info.realUrl, info.dlLocalFile.getAbsolutePath(), info.progress, info.length, info.expectSize });
	}

	synchronized void updateTaskInfo(TaskInfo info) {
		// Only progress is written; other changed fields need insertTaskInfo.
		getWritableDatabase().execSQL("UPDATE task_info SET progress = ? WHERE base_url = ?",
				new Object[] { info.progress, info.baseUrl });
	}

	synchronized void deleteTaskInfo(String baseUrl) {
		getWritableDatabase().execSQL("DELETE FROM task_info WHERE base_url = ?", new Object[] { baseUrl });
	}

	/**
	 * Never null.
	 */
	synchronized List<ThreadInfo> queryThreadInfos(String baseUrl) {
		List<ThreadInfo> infos = new ArrayList<ThreadInfo>();
		Cursor c = getReadableDatabase().rawQuery(
				"SELECT file_path, real_url, start, end, id FROM thread_info WHERE base_url = ?", new String[] { baseUrl });
		try {
			while (c.moveToNext()) {
				infos.add(new ThreadInfo(new File(c.getString(0)), baseUrl, c.getString(1), c.getInt(2), c.getInt(3), c.getString(4)));
			}
		} finally {
			c.close();
		}
		return infos;
	}

	synchronized void insertThreadInfo(ThreadInfo info) {
		getWritableDatabase().execSQL(
				"INSERT OR REPLACE INTO thread_info (id, base_url, real_url, file_path, start, end) VALUES (?, ?, ?, ?, ?, ?)",
				new Object[] { info.id, info.baseUrl, info.realUrl, info.dlLocalFile.getAbsolutePath(), info.start, info.end });
	}

	synchronized void updateThreadInfo(ThreadInfo info) {
		getWritableDatabase().execSQL("UPDATE thread_info SET start = ?, real_url = ? WHERE id = ?",
				new Object[] { info.start, info.realUrl, info.id });
	}

	synchronized void deleteThreadInfoById(String id) {
		getWritableDatabase().execSQL("DELETE FROM thread_info WHERE id = ?", new Object[] { id });
	}

	synchronized void deleteThreadInfos(String baseUrl) {
		getWritableDatabase().execSQL("DELETE FROM thread_info WHERE base_url = ?", new Object[] { baseUrl });
	}
}
