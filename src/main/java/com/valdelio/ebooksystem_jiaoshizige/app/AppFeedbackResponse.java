/*
 * Holds an error code and message from a feedback request; the code reads "-1" until setErrorCode
 * replaces it.
 */
package com.valdelio.ebooksystem_jiaoshizige.app;

public class AppFeedbackResponse {
    private String errorCode = "-1";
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
}
