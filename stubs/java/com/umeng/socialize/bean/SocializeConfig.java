/* Stand-in for the Umeng share SDK: which platforms the panel shows, and the sign-in handlers by request code. */
package com.umeng.socialize.bean;

import android.content.Context;

import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.sso.UMSsoHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

public class SocializeConfig {
    private final Set<SHARE_MEDIA> platforms = new LinkedHashSet<SHARE_MEDIA>();
    private final TreeMap<Integer, UMSsoHandler> ssoHandlers = new TreeMap<Integer, UMSsoHandler>();

    public List<SnsPlatform> getAllPlatforms(Context context, UMSocialService service) {
        List<SnsPlatform> list = new ArrayList<SnsPlatform>();
        for (SHARE_MEDIA platform : platforms) {
            list.add(new SnsPlatform(platform));
        }
        return list;
    }

    public void removePlatform(SHARE_MEDIA... media) {
        platforms.removeAll(Arrays.asList(media));
    }

    public void setPlatforms(SHARE_MEDIA... media) {
        platforms.addAll(Arrays.asList(media));
    }

    public List<SHARE_MEDIA> getPlatforms() {
        return new ArrayList<SHARE_MEDIA>(platforms);
    }

    public void setSsoHandler(UMSsoHandler handler) {
        ssoHandlers.put(handler.getRequestCode(), handler);
    }

    public UMSsoHandler getSsoHandler(int requestCode) {
        return ssoHandlers.get(requestCode);
    }
}
