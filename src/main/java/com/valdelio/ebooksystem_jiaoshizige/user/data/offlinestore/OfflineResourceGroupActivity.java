/*
 * Gives FragmentHostActivity a new OfflineResourceGroupFragment instance whenever the host asks
 * newFragment for content.
 */
package com.valdelio.ebooksystem_jiaoshizige.user.data.offlinestore;

import android.support.v4.app.Fragment;

import com.valdelio.ebooksystem_jiaoshizige.common.ui.FragmentHostActivity;

/**
 * Hosts OfflineResourceGroupFragment.
 */
public class OfflineResourceGroupActivity extends FragmentHostActivity {

	@Override
	protected Fragment newFragment() {
		return new OfflineResourceGroupFragment();
	}
}
