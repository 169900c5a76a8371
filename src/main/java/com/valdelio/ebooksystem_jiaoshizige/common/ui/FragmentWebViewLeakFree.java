/*
 * Forwards page lifecycle events and stopping to a WebAppInterface that subclasses assign; until
 * one is set, every call does nothing.
 */
package com.valdelio.ebooksystem_jiaoshizige.common.ui;

import android.support.v4.app.Fragment;

/**
 * The base of the web page fragments: page events go to the page through its WebAppInterface.
 */
public class FragmentWebViewLeakFree extends Fragment {

	protected WebAppInterface webAppInterface = null;

	/**
	 * Does nothing here; subclasses override it to handle the back key.
	 */
	public void onBackKeyPressed() {
	}

	public void triggerEventOfPageShow() {
		if (webAppInterface != null) {
			webAppInterface.triggerEventOfPageShow();
		}
	}

	public void triggerEventOfPageHide() {
		if (webAppInterface != null) {
			webAppInterface.triggerEventOfPageHide();
		}
	}

	/**
	 * Stops the page, so that it holds nothing once its host goes.
	 */
	public void tryDestroy() {
		if (webAppInterface != null) {
			webAppInterface.stopWebView();
		}
	}
}
