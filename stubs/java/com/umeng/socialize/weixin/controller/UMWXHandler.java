/* Stand-in for the Umeng share SDK: WeChat, as a friend chat or, with setToCircle, the moments. */
package com.umeng.socialize.weixin.controller;

import android.content.Context;

import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.bean.SHARE_MEDIA;

public class UMWXHandler {
    private boolean toCircle = false;

    /**
     * The arguments are ignored here; Umeng's handler registers the app with WeChat using them.
     */
    public UMWXHandler(Context context, String appId, String appSecret) {
    }

    public void setToCircle(boolean toCircle) {
        this.toCircle = toCircle;
    }

    public void addToSocialSDK() {
        UMServiceFactory.getConfig().setPlatforms(toCircle ? SHARE_MEDIA.WEIXIN_CIRCLE : SHARE_MEDIA.WEIXIN);
    }
}
