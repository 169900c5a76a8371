/*
 * An ORMLite row in the collection table, managed by CollectionManager and serialised by toJson.
 * equals and hashCode look only at the book id and collection id, the same pair saveCollection
 * uses as the key. Collections with those two ids therefore collapse into one entry in sets and
 * maps, whatever their content or type.
 */
package com.valdelio.ebooksystem_jiaoshizige.user.collection;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.valdelio.ebooksystem_jiaoshizige.common.UserDataDef;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A sentence or word collected from a book. Two collections are the same when their book and
 * collection id are.
 */
@DatabaseTable(tableName = "collection")
public class Collection {

	/**
	 * Generated on insert; saveCollection copies a matching row's id here so the save updates that
	 * row instead of inserting.
	 */
	@DatabaseField(generatedId = true, columnName = "id")
	public int id;

	@DatabaseField(columnName = "book_id", index = true)
	public String bookId = "";

	@DatabaseField(columnName = "collection_id", index = true)
	public String collectionId = "";

	@DatabaseField(columnName = "content_query_id", index = true)
	public String contentQueryId = "";

	@DatabaseField(columnName = "collection_content")
	public String collectionContent = "";

	@DatabaseField(columnName = "collection_type")
	public UserDataDef.CollectionType collectionType = UserDataDef.CollectionType.COLLECTION_TYPE_UNKNOWN;

	public String toJson() {
		try {
			// The content column goes out as "content" and the type as "type", not under their
			// column names.
			return new JSONObject().put("book_id", bookId).put("collection_id", collectionId)
					.put("content_query_id", contentQueryId).put("content", collectionContent)
					.put("type", collectionType.getCollectionTypeName()).toString();
		} catch (JSONException e) {
			// On failure the caller gets "" instead of an exception.
			return "";
		}
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Collection)) {
			return false;
		}
		Collection other = (Collection) o;
		// String.valueOf turns null into "null", so comparing null ids does not throw. A null id
		// equals another null id, and also the literal text "null".
		return String.valueOf(bookId).equals(String.valueOf(other.bookId))
				&& String.valueOf(collectionId).equals(String.valueOf(other.collectionId));
	}

	@Override
	public int hashCode() {
		// Uses the same two values as equals, so equal objects hash alike.
		return String.valueOf(bookId).hashCode() * 31 + String.valueOf(collectionId).hashCode();
	}
}
