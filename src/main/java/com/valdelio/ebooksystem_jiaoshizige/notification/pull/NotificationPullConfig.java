/*
 * Holds the notification pull settings; the wifi interval 30 * 60 * 1000 is 1,800,000 ms, thirty
 * minutes.
 */
package com.valdelio.ebooksystem_jiaoshizige.notification.pull;

public class NotificationPullConfig {
	/** How often notifications are pulled on wifi. */
	public static final int HEARTBEAT_TIME_MS_UNDER_WIFI = 30 * 60 * 1000;
	/** Answers the pending notification as {"title": "...", "content": "..."}, or {} for none. */
	public static final String PULL_URL = "http://www.ebook-app.example/index.php?c=notification_ctrl&m=pull";
}
