/*
 * Installs a client that holds its activity weakly on each WebView made from an activity.
 */
package com.valdelio.ebooksystem_jiaoshizige.common.ui;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebView;

/**
 * A WebView whose client holds its activity only weakly. The activity stays its context, since
 * the page's dialogs are built from it.
 */
public class NonLeakingWebView extends WebView {

	public NonLeakingWebView(Context context) {
		super(context);
		// Any other context keeps the default client.
		if (context instanceof Activity) {
			setWebViewClient(new NoLeakingWebViewClient((Activity) context));
		}
	}
}
