/*
 * Gson-mapped reply to user requests. The envelope carries the encryption settings, user and
 * device, and its payload comes either as the raw "data" string or as the parsed "data_obj"
 * object. Fields absent from the JSON keep their -1 or null defaults.
 */
package com.valdelio.ebooksystem_jiaoshizige.user.logic;

import com.google.gson.annotations.SerializedName;

public class ServerResponseForUser {
	@SerializedName("encrypt_method")
	public int encryptMethod = -1; 
	
	@SerializedName("encrypt_key_type")
	public int encryptKeyType = -1;
	
	@SerializedName("user_name")
	public String userName = null;
	
	@SerializedName("device_id")
	public String deviceId = null;
	
	@SerializedName("data")
	public String dataStr = null;
	
	@SerializedName("data_obj")
	public ServerResponseData data = null;
	
	public static class ServerResponseData {
		@SerializedName("status")
		public int status = -1;
		
		@SerializedName("msg")
		public String message = null;
		
		@SerializedName("public_key")
		public String publicKey = null;

		/**
		 * The JSON key "surplus_score" is read into this field.
		 */
		@SerializedName("surplus_score")
		public String balance = null;
	}
}
