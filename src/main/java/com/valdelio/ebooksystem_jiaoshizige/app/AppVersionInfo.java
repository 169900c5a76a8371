/*
 * Carries the result of a version check: an error code that reads "-1" until it is set, an error
 * message, and the version number, name and description. All are plain strings set and read
 * through paired accessors, with no parsing or validation.
 */
package com.valdelio.ebooksystem_jiaoshizige.app;

public class AppVersionInfo {
    private String errorCode = "-1";
    private String versionNum;
    private String versionName;
    private String versionDes;
    private String errorMsg;

    public void setErrorCode(String aCode){
        errorCode = aCode;
    }

    public String GetErrorCode(){
        return errorCode;
    }

    public void setErrorMsg(String aMsg){
        errorMsg = aMsg;
    }

    public String getErrorMsg(){
        return errorMsg;
    }


    public void setVersionNum(String verNum){
        versionNum = verNum;
    }

    public String getVersionNum(){
        return versionNum;
    }

    public void setVersionName(String verName){
        versionName = verName;
    }

    public String getVersionName(){
        return versionName;
    }

    public void setVersionDes(String verDes){
        versionDes = verDes;
    }

    public String getVersionDes(){
        return versionDes;
    }
}
