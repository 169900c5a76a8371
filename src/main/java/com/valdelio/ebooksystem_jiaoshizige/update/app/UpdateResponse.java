/*
 * Holds one update's version code, name, description and download URL. It is Serializable so
 * UpdateAgent can pass it to UpdateAlertActivity as an intent extra.
 */
package com.valdelio.ebooksystem_jiaoshizige.update.app;

import java.io.Serializable;

public class UpdateResponse implements Serializable{
	private static final long serialVersionUID = -9038614604722832068L;
	private String versionCode = "";
	private String versionName = "";
	private String versionDesc = "";
	private String versionURL = "";
	
	/**
	 * Stores the arguments as given; nulls are kept, not replaced by the field defaults.
	 */
	public UpdateResponse(String code, String name, String desc, String url){
		versionCode = code;
		versionName = name;
		versionDesc = desc;
		versionURL = url;
	}
	
	public String getVersionCode(){
		return versionCode;
	}
	
	public String getVersionName(){
		return versionName;
	}
	
	public String getVersionDesc(){
		return versionDesc;
	}
	
	public String getVersionURL(){
		return versionURL;
	}
	
}
