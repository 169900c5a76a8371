/* Stand-in for the Tencent XG push SDK: the push notification that the user tapped to open an activity. */
package com.tencent.android.tpush;

import java.io.Serializable;

public class XGPushClickedResult implements Serializable {
    private final long msgId;
    private final String title;
    private final String content;
    private final String activityName;
    private final String customContent;

    public XGPushClickedResult(long msgId, String title, String content, String activityName, String customContent) {
        this.msgId = msgId;
        this.title = title;
        this.content = content;
        this.activityName = activityName;
        this.customContent = customContent;
    }

    public long getMsgId() {
        return msgId;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getActivityName() {
        return activityName;
    }

    public String getCustomContent() {
        return customContent;
    }
}
