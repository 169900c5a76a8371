/*
 * ORMLite entity for the app_state table: one row per state id, recording a user id and a study
 * type. CUR_STATE_ID names the row that holds the current state.
 */
package com.valdelio.ebooksystem_jiaoshizige.app;

import com.valdelio.ebooksystem_jiaoshizige.common.StudyDef;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "app_state")
public class AppState {

	public static final String CUR_STATE_ID = "cur_state";
	
	/**
	 * id = true makes this string the primary key, so createOrUpdate and delete match rows by it.
	 */
	@DatabaseField(id = true, columnName = "state_id")
	public  String				stateId = "";
	
	@DatabaseField(id = false, columnName = "cur_user_id")
	public  String				curUserId = "";
	
	@DatabaseField(id = false, columnName = "cur_study_type")
	public  StudyDef.StudyType	curStudyType = StudyDef.StudyType.STUDY_TYPE_UNKNOWN;
	
}
