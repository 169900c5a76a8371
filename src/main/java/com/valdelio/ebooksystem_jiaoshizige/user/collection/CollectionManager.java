/*
 * Stores, deletes and queries Collection rows through the shared ORMLite helper, with the book and
 * collection id serving as the key on save. All database errors are caught, printed and turned
 * into false or an empty list. Deletion can also filter by content query id, and it treats a null
 * collection or content query id as matching anything.
 */
package com.valdelio.ebooksystem_jiaoshizige.user.collection;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.Where;
import com.valdelio.ebooksystem_jiaoshizige.app.AppSqliteHelper;
import com.valdelio.ebooksystem_jiaoshizige.common.UserDataDef;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CollectionManager {

	private static Dao<Collection, Integer> dao(Context context) throws Exception {
		return AppSqliteHelper.getInstance(context.getApplicationContext()).getCollectionDao();
	}

	/**
	 * Adds the collection, or updates the one with the same book and collection id.
	 */
	public static synchronized boolean saveCollection(Context context, Collection collection) {
		try {
			// The query and the write run under the class lock, so two concurrent saves of one key
			// cannot both insert a row.
			List<Collection> existing = queryCollections(context, collection.bookId, collection.collectionId, null, null);
			if (!existing.isEmpty()) {
				// Example: if a row for book "b1", collection "c1" has id 12, the new object takes
				// id 12 and createOrUpdate overwrites row 12.
				collection.id = existing.get(0).id;
			}
			dao(context).createOrUpdate(collection);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Deletes the book's collections that match the given collection id and content query id; a
	 * null id does not filter.
	 */
	public static boolean deleteCollection(Context context, String bookId, String collectionId, String contentQueryId) {
		try {
			DeleteBuilder<Collection, Integer> builder = dao(context).deleteBuilder();
			// The book id always filters and is not skipped when null, unlike the two optional
			// ids.
			Where<Collection, Integer> where = builder.where().eq("book_id", bookId);
			// Each extra condition is ANDed on, so deleteCollection(ctx, "b1", null, null) removes
			// every collection of book "b1".
			if (collectionId != null) where.and().eq("collection_id", collectionId);
			if (contentQueryId != null) where.and().eq("content_query_id", contentQueryId);
			// True only if at least one row was removed.
			return builder.delete() > 0;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * A null argument, or the unknown type, does not filter. Never null.
	 */
	public static List<Collection> queryCollections(Context context, String bookId, String collectionId,
			UserDataDef.CollectionType collectionType, String contentQueryId) {
		// Each non-null argument becomes an equality condition, and all of them are ANDed.
		Map<String, Object> conditions = new HashMap<String, Object>();
		if (bookId != null) conditions.put("book_id", bookId);
		if (collectionId != null) conditions.put("collection_id", collectionId);
		// The unknown type counts as no type filter.
		if (collectionType != null && collectionType != UserDataDef.CollectionType.COLLECTION_TYPE_UNKNOWN) conditions.put("collection_type", collectionType);
		if (contentQueryId != null) conditions.put("content_query_id", contentQueryId);
		try {
			// No conditions means the whole table is returned.
			return conditions.isEmpty() ? dao(context).queryForAll() : dao(context).queryForFieldValuesArgs(conditions);
		} catch (Exception e) {
			e.printStackTrace();
			return new ArrayList<Collection>();
		}
	}
}
