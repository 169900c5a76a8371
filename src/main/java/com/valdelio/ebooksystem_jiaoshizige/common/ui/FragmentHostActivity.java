/*
 * Subclasses supply a fragment, and this base puts it into the container of the shared layout.
 */
package com.valdelio.ebooksystem_jiaoshizige.common.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.valdelio.ebooksystem_jiaoshizige.R;

/**
 * A screen that shows one fragment, the one newFragment() makes.
 */
public abstract class FragmentHostActivity extends FragmentActivity {

	protected abstract Fragment newFragment();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_web_page_activity);
		// After recreation the fragment manager restores the earlier fragment, so adding one again
		// would stack a second.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.container, newFragment()).commit();
		}
	}
}
