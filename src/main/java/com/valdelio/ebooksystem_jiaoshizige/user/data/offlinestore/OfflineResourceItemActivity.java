/*
 * Gives FragmentHostActivity a new OfflineResourceItemFragment instance whenever the host asks
 * newFragment for content.
 */
package com.valdelio.ebooksystem_jiaoshizige.user.data.offlinestore;

import android.support.v4.app.Fragment;

import com.valdelio.ebooksystem_jiaoshizige.common.ui.FragmentHostActivity;

/**
 * Hosts OfflineResourceItemFragment.
 */
public class OfflineResourceItemActivity extends FragmentHostActivity {

	@Override
	protected Fragment newFragment() {
		return new OfflineResourceItemFragment();
	}
}
