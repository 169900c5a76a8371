/*
 * Sends every link the WebView would follow to an external ACTION_VIEW activity, holding the
 * activity only weakly.
 */
package com.valdelio.ebooksystem_jiaoshizige.common.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.ref.WeakReference;

public class NoLeakingWebViewClient extends WebViewClient {
	protected WeakReference<Activity> activityRef;

    public NoLeakingWebViewClient(Activity activity) {
    	activityRef = new WeakReference<Activity>(activity);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
    	// Returns true even when the activity is gone or no app handles the link, so the WebView
    	// never navigates by itself.
    	try {
    		Activity activity = activityRef.get();
            if (activity != null) {
            	activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
            return true;
        } catch (RuntimeException e) {
        	return true;
        }
    }
}
