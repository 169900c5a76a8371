/* Stand-in for the Umeng share SDK: a platform as the share panel lists it. */
package com.umeng.socialize.bean;

public class SnsPlatform {
    public SHARE_MEDIA mPlatform;

    public SnsPlatform(SHARE_MEDIA platform) {
        mPlatform = platform;
    }
}
