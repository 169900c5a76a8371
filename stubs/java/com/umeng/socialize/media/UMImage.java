/* Stand-in for the Umeng share SDK: an image to share, by URL. */
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage extends UMediaObject {
    public UMImage(Context context, String url) {
        targetUrl = url;
    }
}
