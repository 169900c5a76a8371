/*
 * Shows a fixed web page as a main-tab channel by pointing the inherited web interface at PAGE_URL
 * after the parent has built its views.
 */
package com.valdelio.ebooksystem_jiaoshizige.main.channels.qa;

import android.view.View;

import com.valdelio.ebooksystem_jiaoshizige.common.ui.CommonWebPageFragment;

/**
 * A channel of the main tabs: the web page at PAGE_URL.
 */
public class QAChannelFragment extends CommonWebPageFragment {

	public static final String PAGE_URL = "http://www.app-host.example/index.php?c=channel_ctrl&m=qa";

	@Override
	protected void initViews(View rootView) {
		super.initViews(rootView);
		// Set after the parent's view setup, each time the views are created.
		webAppInterface.setUrl(PAGE_URL);
	}
}
