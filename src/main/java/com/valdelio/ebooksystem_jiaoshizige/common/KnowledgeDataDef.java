/*
 * Names the kinds of book data; only the data source kind exists.
 */
package com.valdelio.ebooksystem_jiaoshizige.common;

public class KnowledgeDataDef {

	public static enum DataType {
		DATA_TYPE_DATA_SOURCE
	}
}
