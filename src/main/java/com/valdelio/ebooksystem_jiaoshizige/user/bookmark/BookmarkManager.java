/*
 * Reads, writes and deletes Bookmark rows through the app-wide ORMLite helper. saveBookmark first
 * queries by book and bookmark id and reuses a found row's id, so those two ids act as the key
 * even though the table's primary key is generated. Every method catches all exceptions, prints
 * them and returns false or an empty list, so callers never see a database error.
 */
package com.valdelio.ebooksystem_jiaoshizige.user.bookmark;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.valdelio.ebooksystem_jiaoshizige.app.AppSqliteHelper;
import com.valdelio.ebooksystem_jiaoshizige.common.UserDataDef;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BookmarkManager {

	private static Dao<Bookmark, Integer> dao(Context context) throws Exception {
		return AppSqliteHelper.getInstance(context.getApplicationContext()).getBookmarkDao();
	}

	/**
	 * Adds the bookmark, or updates the one with the same book and bookmark id.
	 */
	public static synchronized boolean saveBookmark(Context context, Bookmark bookmark) {
		try {
			// The query and the write run under the class lock, so two concurrent saves of the
			// same key cannot both insert a row.
			List<Bookmark> existing = queryBookmarks(context, bookmark.bookId, bookmark.bookmarkId, null, null);
			if (!existing.isEmpty()) {
				// Only the first match is reused. Example: book "b1", bookmark "m1" stored with id
				// 7 gives the passed object id 7, and createOrUpdate then updates row 7.
				bookmark.id = existing.get(0).id;
			}
			dao(context).createOrUpdate(bookmark);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public static boolean deleteBookmark(Context context, String bookId, String bookmarkId) {
		try {
			DeleteBuilder<Bookmark, Integer> builder = dao(context).deleteBuilder();
			// Both ids must match, and neither acts as a wildcard here.
			builder.where().eq("book_id", bookId).and().eq("bookmark_id", bookmarkId);
			// True only when at least one row was removed.
			return builder.delete() > 0;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * A null argument, or the unknown type, does not filter. Never null.
	 */
	public static List<Bookmark> queryBookmarks(Context context, String bookId, String bookmarkId,
			UserDataDef.BookmarkType bookmarkType, String targetId) {
		// Each non-null argument becomes an equality condition, and all of them are joined by AND.
		Map<String, Object> conditions = new HashMap<String, Object>();
		if (bookId != null) conditions.put("book_id", bookId);
		if (bookmarkId != null) conditions.put("bookmark_id", bookmarkId);
		if (bookmarkType != null && bookmarkType != UserDataDef.BookmarkType.BOOKMARK_TYPE_UNKNOWN) conditions.put("bookmark_type", bookmarkType);
		if (targetId != null) conditions.put("target_id", targetId);
		try {
			// With no conditions every bookmark is returned. Example: queryBookmarks(ctx, "b1",
			// null, BOOKMARK_TYPE_UNKNOWN, null) filters by book_id alone.
			return conditions.isEmpty() ? dao(context).queryForAll() : dao(context).queryForFieldValuesArgs(conditions);
		} catch (Exception e) {
			e.printStackTrace();
			return new ArrayList<Bookmark>();
		}
	}
}
