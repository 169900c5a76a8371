/* Stand-in for the Umeng update SDK: the download of a new version (end status 1 ok, 0 failed). */
package com.umeng.update;

public interface UmengDownloadListener {
    void OnDownloadStart();

    void OnDownloadUpdate(int percent);

    void OnDownloadEnd(int status, String file);
}
