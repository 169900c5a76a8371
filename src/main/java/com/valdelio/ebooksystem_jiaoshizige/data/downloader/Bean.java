/*
 * Maps the download_bean table through ORMLite: an id the database generates, and a user data text
 * that starts empty.
 */
package com.valdelio.ebooksystem_jiaoshizige.data.downloader;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A download record of the earlier downloader; the table stays so that old databases upgrade.
 */
@DatabaseTable(tableName = "download_bean")
public class Bean {

	@DatabaseField(generatedId = true, columnName = "id")
	public int id;

	@DatabaseField(columnName = "user_data")
	public String userData = "";
}
