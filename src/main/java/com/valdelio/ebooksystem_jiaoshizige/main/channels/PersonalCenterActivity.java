/*
 * Hosts PersonalCenterFragment as a screen of its own; newFragment builds it with a need_titlebar
 * argument of true so this copy asks for a title bar.
 */
package com.valdelio.ebooksystem_jiaoshizige.main.channels;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.valdelio.ebooksystem_jiaoshizige.common.ui.FragmentHostActivity;

/**
 * The personal centre page on a screen of its own.
 */
public class PersonalCenterActivity extends FragmentHostActivity {

	@Override
	protected Fragment newFragment() {
		PersonalCenterFragment fragment = new PersonalCenterFragment();
		Bundle args = new Bundle();
		args.putBoolean("need_titlebar", true);
		fragment.setArguments(args);
		return fragment;
	}
}
