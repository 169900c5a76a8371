/*
 * Shows a NetworkStatusFragment and adds it only on first creation, so a restored instance keeps
 * the fragment the system brings back. Page start and end are reported to Umeng on resume and
 * pause.
 */
package com.valdelio.ebooksystem_jiaoshizige.common.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;

import com.valdelio.ebooksystem_jiaoshizige.R;
import com.umeng.analytics.MobclickAgent;

public class NetworkStatusActivity extends FragmentActivity {
	private static final String TAG_CH = "\u7f51\u7edc\u72b6\u6001\u9875";
	private static final String TAG = NetworkStatusActivity.class.getSimpleName(); 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.network_status_activity);

		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, new NetworkStatusFragment()).commit();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(TAG_CH);
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(TAG_CH);
		MobclickAgent.onPause(this);
	}
	
	/**
	 * Any touch no child view consumes, including the first down event, closes the page, so a
	 * single tap dismisses it.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		finish();
		return true;
	}
}
