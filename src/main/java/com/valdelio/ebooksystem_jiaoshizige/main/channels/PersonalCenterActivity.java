package com.valdelio.ebooksystem_jiaoshizige.main.channels;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.valdelio.ebooksystem_jiaoshizige.R;

/**
 * The personal centre page on a screen of its own.
 */
public class PersonalCenterActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_web_page_activity);
		if (savedInstanceState == null) {
			PersonalCenterFragment fragment = new PersonalCenterFragment();
			Bundle args = new Bundle();
			args.putBoolean("need_titlebar", true);
			fragment.setArguments(args);
			getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
		}
	}
}
