/*
 * An ORMLite row in the bookmark table that BookmarkManager stores and filters by book_id,
 * bookmark_id, bookmark_type and target_id; toJson turns it into a JSON string for callers. The
 * three indexed columns are ones the manager filters on.
 */
package com.valdelio.ebooksystem_jiaoshizige.user.bookmark;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.valdelio.ebooksystem_jiaoshizige.common.UserDataDef;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A bookmark or reading progress in a book, keyed by book and bookmark id.
 */
@DatabaseTable(tableName = "bookmark")
public class Bookmark {

	/**
	 * Generated by the database on insert; BookmarkManager.saveBookmark copies an existing row's
	 * id here so that createOrUpdate overwrites that row instead of adding one.
	 */
	@DatabaseField(generatedId = true, columnName = "id")
	public int id;

	@DatabaseField(columnName = "book_id", index = true)
	public String bookId = "";

	@DatabaseField(columnName = "bookmark_id", index = true)
	public String bookmarkId = "";

	@DatabaseField(columnName = "bookmark_name")
	public String bookmarkName = "";

	@DatabaseField(columnName = "bookmark_content")
	public String bookmarkContent = "";

	@DatabaseField(columnName = "target_id", index = true)
	public String targetId = "";

	/**
	 * Stored as the enum constant; the JSON form uses getBookmarkTypeName.
	 */
	@DatabaseField(columnName = "bookmark_type")
	public UserDataDef.BookmarkType bookmarkType = UserDataDef.BookmarkType.BOOKMARK_TYPE_UNKNOWN;

	/**
	 * Set by callers; this class never fills it.
	 */
	@DatabaseField(columnName = "update_time")
	public long updateTime = 0;

	public String toJson() {
		try {
			// Keys follow the column names, except the type, which goes out as "type".
			return new JSONObject().put("book_id", bookId).put("bookmark_id", bookmarkId)
					.put("bookmark_name", bookmarkName).put("bookmark_content", bookmarkContent)
					.put("target_id", targetId).put("type", bookmarkType.getBookmarkTypeName())
					.put("update_time", updateTime).toString();
		} catch (JSONException e) {
			// Any JSON failure yields an empty string instead of an exception, so callers must
			// treat "" as no data.
			return "";
		}
	}
}
