package com.valdelio.ebooksystem_jiaoshizige.notification.pull;

public class NotificationPullConfig {
	/** How often notifications are pulled on wifi. */
	public static final int PALPITATE_TIME_MS_UNDER_WIFI = 30 * 60 * 1000;
}
