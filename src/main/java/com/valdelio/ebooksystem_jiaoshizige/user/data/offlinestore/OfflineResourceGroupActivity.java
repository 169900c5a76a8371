package com.valdelio.ebooksystem_jiaoshizige.user.data.offlinestore;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.valdelio.ebooksystem_jiaoshizige.R;

/**
 * Hosts OfflineResourceGroupFragment.
 */
public class OfflineResourceGroupActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_web_page_activity);
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.container, new OfflineResourceGroupFragment()).commit();
		}
	}
}
