/*
 * Defines two enums that each pair a lowercase type name with a numeric code held as a string.
 * Each can map a name back to its constant. Lookups compare names case-insensitively and fall back
 * to the UNKNOWN constant, whose code is "-1", instead of returning null.
 */
package com.valdelio.ebooksystem_jiaoshizige.common;

public class UserDataDef {	
	public static enum CollectionType {
		COLLECTION_TYPE_UNKNOWN("unknown", "-1"),
		COLLECTION_TYPE_SENTENCE("sentence", "0"),
		COLLECTION_TYPE_WORD("word", "1"),
		;

		private String collectionTypeName = "";
		private String collectionTypeValue = "";
		private CollectionType(String theCollectionTypeName, String collectionTypeValue) {
			collectionTypeName = theCollectionTypeName;
			this.collectionTypeValue = collectionTypeValue;
		}

		public String getCollectionTypeName() {
			return collectionTypeName;
		}
		public String getCollectionTypeValue() {
			return collectionTypeValue;
		}

		/**
		 * Scans values() in declaration order and returns the first case-insensitive name match,
		 * so "WORD" gives COLLECTION_TYPE_WORD. A null name or an unmatched one such as "note"
		 * keeps the UNKNOWN default, because equalsIgnoreCase(null) is false.
		 */
		public static CollectionType fromCollectionTypeName(String theCollectionTypeName) {
			CollectionType returnType = COLLECTION_TYPE_UNKNOWN;
			for (CollectionType eachType : CollectionType.values()) {
				if (eachType.getCollectionTypeName() != null
						&& eachType.getCollectionTypeName().equalsIgnoreCase(theCollectionTypeName)) {
					returnType = eachType;
					break;
				}
			}

			return returnType;
		}
	};


	public static enum BookmarkType {
		BOOKMARK_TYPE_UNKNOWN("unknown", "-1"),
		BOOKMARK_TYPE_BOOKMARK("bookmark", "0"),
		BOOKMARK_TYPE_PROGRESS("progress", "1"),
		;

		private String bookmarkTypeName = "";
		private String bookmarkTypeValue = "";
		private BookmarkType(String theBookmarkTypeName, String bookmarkTypeValue) {
			bookmarkTypeName = theBookmarkTypeName;
			this.bookmarkTypeValue = bookmarkTypeValue;
		}
		
		public String getBookmarkTypeName() {
			return bookmarkTypeName;
		}
		public String getBookmarkTypeValue() {
			return bookmarkTypeValue;
		}
		
		/**
		 * Works like the collection lookup: "Progress" gives BOOKMARK_TYPE_PROGRESS with value
		 * "1", and null or any other name gives BOOKMARK_TYPE_UNKNOWN.
		 */
		public static BookmarkType fromBookmarkTypeName(String theBookmarkTypeName) {
			BookmarkType returnType = BOOKMARK_TYPE_UNKNOWN;
			for (BookmarkType eachType : BookmarkType.values()) {
				if (eachType.getBookmarkTypeName() != null
						&& eachType.getBookmarkTypeName().equalsIgnoreCase(theBookmarkTypeName)) {
					returnType = eachType;
					break;
				}
			}
			
			return returnType;
		}
	};
}
