/* Stand-in for the Umeng share SDK: the content meant for one platform. */
package com.umeng.socialize.media;

import com.umeng.socialize.bean.SHARE_MEDIA;

public abstract class BaseShareContent extends UMediaObject {
    public abstract SHARE_MEDIA getTargetPlatform();
}
