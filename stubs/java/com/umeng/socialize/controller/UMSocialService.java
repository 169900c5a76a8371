/*
 * Stand-in for the Umeng share SDK (a share service that cannot be had here). It keeps what is
 * to be shared on each platform; openShare shows the configured platforms, each with the link it
 * would share, and choosing one only logs the share.
 */
package com.umeng.socialize.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.media.BaseShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMediaObject;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class UMSocialService {
    private final SocializeConfig config;
    private final Map<SHARE_MEDIA, BaseShareContent> contents = new EnumMap<SHARE_MEDIA, BaseShareContent>(SHARE_MEDIA.class);
    private String shareContent;

    UMSocialService(SocializeConfig config) {
        this.config = config;
    }

    public SocializeConfig getConfig() {
        return config;
    }

    public void setShareContent(String content) {
        shareContent = content;
    }

    /**
     * The image is dropped in this stub; Umeng's service shares it with the text.
     */
    public void setShareImage(UMImage image) {
    }

    public void setShareMedia(UMediaObject media) {
        // Only per-platform content is kept here, so a UMImage is dropped; Umeng's service shares
        // it as the media.
        if (media instanceof BaseShareContent) {
            contents.put(((BaseShareContent) media).getTargetPlatform(), (BaseShareContent) media);
        }
    }

    public void openShare(Activity activity, boolean forceSso) {
        final List<SHARE_MEDIA> platforms = config.getPlatforms();
        final String[] items = new String[platforms.size()];
        for (int i = 0; i < items.length; i++) {
            BaseShareContent content = contents.get(platforms.get(i));
            items[i] = platforms.get(i) + (content != null && content.getTargetUrl() != null ? "  " + content.getTargetUrl() : "");
        }
        new AlertDialog.Builder(activity).setTitle(shareContent).setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.d("UMSocialService", "share to " + items[which]);
            }
        }).show();
    }
}
