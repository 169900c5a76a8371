/*
 * Stand-in for the Umeng share SDK: signing in to a platform. No platform can be reached here,
 * so a sign-in result is only logged.
 */
package com.umeng.socialize.sso;

import android.content.Intent;
import android.util.Log;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;

public abstract class UMSsoHandler {
    private final SHARE_MEDIA platform;
    private final int requestCode;

    protected UMSsoHandler(SHARE_MEDIA platform, int requestCode) {
        this.platform = platform;
        this.requestCode = requestCode;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public void addToSocialSDK() {
        UMServiceFactory.getConfig().setSsoHandler(this);
        UMServiceFactory.getConfig().setPlatforms(platform);
    }

    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
        Log.d("UMSsoHandler", platform + " authorized: " + resultCode);
    }
}
