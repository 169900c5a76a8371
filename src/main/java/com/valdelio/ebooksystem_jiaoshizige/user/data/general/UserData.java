/*
 * An ORMLite row in user_data that holds one text value per user id and key, plus an update time
 * that UserDataManager sets in seconds. setField fills the object from a column name and a text
 * value, parsing the numeric columns.
 */
package com.valdelio.ebooksystem_jiaoshizige.user.data.general;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One value a page keeps for a user under a key.
 */
@DatabaseTable(tableName = "user_data")
public class UserData {

	@DatabaseField(generatedId = true, columnName = "id")
	public int id;

	@DatabaseField(columnName = "user_id", index = true)
	public String userId = "";

	@DatabaseField(columnName = "data_key", index = true)
	public String dataKey = "";

	@DatabaseField(columnName = "data_value")
	public String dataValue = "";

	@DatabaseField(columnName = "update_time")
	public long updateTime = 0;

	/**
	 * ORMLite builds rows through this no-argument constructor.
	 */
	public UserData() {
	}

	/**
	 * Sets the field of a column from its text; false for an unknown column or a bad number.
	 */
	public boolean setField(String column, String value) {
		try {
			if (column.equals("id")) {
				// Empty text reads as 0. Text such as "12a" fails to parse, and the method returns
				// false with the field unchanged.
				id = value.equals("") ? 0 : Integer.parseInt(value);
			} else if (column.equals("user_id")) {
				userId = value;
			} else if (column.equals("data_key")) {
				dataKey = value;
			} else if (column.equals("data_value")) {
				dataValue = value;
			} else if (column.equals("update_time")) {
				updateTime = value.equals("") ? 0 : Long.parseLong(value);
			} else {
				// Unknown column names are rejected without touching any field.
				return false;
			}
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}
}
