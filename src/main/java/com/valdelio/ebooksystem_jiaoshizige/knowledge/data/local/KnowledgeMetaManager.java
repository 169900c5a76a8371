/*
 * Reads and writes KnowledgeMeta rows through the app's shared ORMLite helper. Every method opens
 * the DAO afresh and turns any database failure into an empty list, null or false after printing
 * the stack trace, so callers never see an exception.
 */
package com.valdelio.ebooksystem_jiaoshizige.knowledge.data.local;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.valdelio.ebooksystem_jiaoshizige.app.AppSqliteHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The knowledge_meta rows.
 */
public class KnowledgeMetaManager {

	static Dao<KnowledgeMeta, Integer> dao(Context context) throws Exception {
		// Uses the application context whatever context is passed in.
		return AppSqliteHelper.getInstance(context.getApplicationContext()).getKnowledgeMetaDao();
	}

	/**
	 * The books of the study type that are on the device.
	 */
	public static List<KnowledgeMeta> getLocalMetas(Context context, String studyTypeValue) {
		// Both entries must match: for study type "x", rows of that type still NOT_DOWNLOADED or
		// DOWNLOADING are left out.
		Map<String, Object> conditions = new HashMap<String, Object>();
		conditions.put("study_type", studyTypeValue);
		conditions.put("status", KnowledgeMeta.Status.DOWNLOADED);
		try {
			return dao(context).queryForFieldValuesArgs(conditions);
		} catch (Exception e) {
			e.printStackTrace();
			return new ArrayList<KnowledgeMeta>();
		}
	}

	static KnowledgeMeta getMeta(Context context, String bookId) {
		try {
			List<KnowledgeMeta> metas = dao(context).queryForEq("book_id", bookId);
			// book_id is the primary key, so at most one row comes back; none gives null.
			return metas.isEmpty() ? null : metas.get(0);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	static boolean saveMeta(Context context, KnowledgeMeta meta) {
		try {
			// Inserts a new book id or overwrites every column of the existing row.
			dao(context).createOrUpdate(meta);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
