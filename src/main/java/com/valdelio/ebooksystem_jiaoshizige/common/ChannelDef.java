/*
 * Names the kinds of channel the app tells apart; the enum holds no data.
 */
package com.valdelio.ebooksystem_jiaoshizige.common;

public class ChannelDef {

	public static enum ChannelTypes {
		CHANNEL_TYPE_QA,
		CHANNEL_TYPE_LOCAL,
		CHANNEL_TYPE_DISCOVERY,
		CHANNEL_TYPE_SCAN,
		CHANNEL_TYPE_PERSONAL_CENTER
	}
}
