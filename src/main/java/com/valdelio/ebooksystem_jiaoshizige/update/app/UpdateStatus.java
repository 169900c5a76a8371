/*
 * Integer result codes handed to UpdateListener and kept in UpdateAgent's status field.
 */
package com.valdelio.ebooksystem_jiaoshizige.update.app;

public class UpdateStatus {
	public static final int YES = 1; //有新版本
	public static final int NO = 2;	 //没有新版本
	public static final int NONE_WIFI = 3;
	public static final int TIMEOUT = 4;
	public static final int SERVER_ERROR = 5;

}
