/*
 * Holds one catalogue book as both a Gson target and an ORMLite row, so one object moves from the
 * fetched catalogue into the knowledge_meta table unchanged. Its status field tracks the download
 * from NOT_DOWNLOADED through DOWNLOADING to DOWNLOADED, and only DOWNLOADED rows are returned as
 * the device's books.
 */
package com.valdelio.ebooksystem_jiaoshizige.knowledge.data.local;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One book of the catalogue: where its package comes from and, once fetched, where it lies.
 * Field names in JSON are those of the catalogue.
 */
@DatabaseTable(tableName = "knowledge_meta")
public class KnowledgeMeta {

	public static enum Status {
		NOT_DOWNLOADED, DOWNLOADING, DOWNLOADED
	}

	/**
	 * Primary key of the table, so saving a meta whose book id already exists replaces that row.
	 */
	@SerializedName("book_id")
	@DatabaseField(id = true, columnName = "book_id")
	public String bookId = "";

	@SerializedName("name")
	@DatabaseField(columnName = "name")
	public String name = "";

	/**
	 * Indexed because the device's books are looked up by this column together with status.
	 */
	@SerializedName("study_type")
	@DatabaseField(columnName = "study_type", index = true)
	public String studyType = "";

	/** Comma separated. */
	@SerializedName("tags")
	@DatabaseField(columnName = "tags")
	public String tags = "";

	@SerializedName("cover")
	@DatabaseField(columnName = "cover")
	public String cover = "";

	@SerializedName("package_url")
	@DatabaseField(columnName = "package_url")
	public String packageUrl = "";

	@SerializedName("version")
	@DatabaseField(columnName = "version")
	public int version = 0;

	@SerializedName("local_path")
	@DatabaseField(columnName = "local_path")
	public String localPath = "";

	/**
	 * ORMLite stores an enum by its name, so renaming a constant leaves old rows unreadable as
	 * that value.
	 */
	@SerializedName("status")
	@DatabaseField(columnName = "status")
	public Status status = Status.NOT_DOWNLOADED;

	@SerializedName("need_update")
	@DatabaseField(columnName = "need_update")
	public boolean needUpdate = false;

	@SerializedName("create_time")
	@DatabaseField(columnName = "create_time")
	public long createTime = 0;
}
