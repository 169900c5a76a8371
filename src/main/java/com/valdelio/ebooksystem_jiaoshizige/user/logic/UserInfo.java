/*
 * User record stored through ORMLite in the user_info table and filled from JSON by Gson. The JSON
 * keys and the column names differ for two fields: "pwd" is stored in the password column and
 * "surplus_score" in the balance column.
 */
package com.valdelio.ebooksystem_jiaoshizige.user.logic;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "user_info")
public class UserInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * The primary key, so saving another UserInfo with the same userId targets the same row. It
	 * has no SerializedName, so Gson reads it under the key "userId".
	 */
	@DatabaseField(columnName = "user_id", id = true)
	public String userId = "";
	@SerializedName("user_name")
	@DatabaseField(columnName = "user_name")
	public String username = "";
	@SerializedName("nick_name")
	@DatabaseField(columnName = "nick_name")
	public String nickname = "";
	@SerializedName("avatar_src")
	@DatabaseField(columnName = "avatar_src")
	public String avatar = "";
	@SerializedName("pwd")
	@DatabaseField(columnName = "password")
	public String password = "";
	@SerializedName("mobile")
	@DatabaseField(columnName = "mobile")
	public String mobile = "";
	@SerializedName("email")
	@DatabaseField(columnName = "email")
	public String email = "";
	@SerializedName("surplus_score")
	@DatabaseField(columnName = "balance")
	public String balance = "";
}
