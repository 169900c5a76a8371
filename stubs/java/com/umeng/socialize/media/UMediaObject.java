/* Stand-in for the Umeng share SDK: what a share carries. */
package com.umeng.socialize.media;

public abstract class UMediaObject {
    protected String title;
    protected String shareContent;
    protected UMImage shareImage;
    protected String targetUrl;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setShareContent(String shareContent) {
        this.shareContent = shareContent;
    }

    public void setShareImage(UMImage shareImage) {
        this.shareImage = shareImage;
    }

    public void setTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
    }

    public String getTargetUrl() {
        return targetUrl;
    }
}
