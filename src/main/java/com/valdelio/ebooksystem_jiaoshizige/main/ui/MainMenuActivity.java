/*
 * Opens the error list page in the shared web page screen with a title bar, by writing url and
 * need_titlebar into its own intent.
 */
package com.valdelio.ebooksystem_jiaoshizige.main.ui;

import android.os.Bundle;

import com.valdelio.ebooksystem_jiaoshizige.common.ui.CommonWebPageActivity;

/**
 * The user's error list, in the web page screen.
 */
public class MainMenuActivity extends CommonWebPageActivity {

	public static final String ERROR_LIST_URL = "http://www.app-host.example/index.php?c=error_list_ctrl&m=index";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Written before super.onCreate so they are already in the intent when the parent's
		// onCreate runs.
		getIntent().putExtra("url", ERROR_LIST_URL);
		getIntent().putExtra("need_titlebar", true);
		super.onCreate(savedInstanceState);
	}
}
