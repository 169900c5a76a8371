/*
 * Gives FragmentHostActivity a new TestFragment whenever the host asks newFragment for its
 * content.
 */
package com.valdelio.ebooksystem_jiaoshizige.test;

import android.support.v4.app.Fragment;

import com.valdelio.ebooksystem_jiaoshizige.common.ui.FragmentHostActivity;

/**
 * The developers' test menu.
 */
public class TestActivity extends FragmentHostActivity {

	@Override
	protected Fragment newFragment() {
		return new TestFragment();
	}
}
