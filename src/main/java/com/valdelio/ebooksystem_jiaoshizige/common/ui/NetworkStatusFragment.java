/*
 * Shows the "message" string from the host activity's intent in a text view. The text is read in
 * onCreateView before the views are looked up, and a null or empty message leaves the layout's own
 * text in place.
 */
package com.valdelio.ebooksystem_jiaoshizige.common.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valdelio.ebooksystem_jiaoshizige.R;
import com.umeng.analytics.MobclickAgent;

public class NetworkStatusFragment extends Fragment {
	private final String TAG = "NetworkStatusFragment";
	private final String TAG_CH = "network_status_fragment";
	private String message = null;
	private TextView messageTextView = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");
		View rootView = inflater.inflate(R.layout.network_status_fragment, container, false);
		loadData();
		initViews(rootView);
		return rootView;
	}

	/**
	 * Returns true whenever an intent exists, even without a "message" extra, in which case
	 * message becomes null.
	 */
	private boolean loadData() {
		boolean ret = false;

		Intent intent = getActivity().getIntent();
		if (intent != null) {
			message = intent.getStringExtra("message");
			ret = true;
		}

		return ret;
	}

	private void initViews(View rootView) {
		messageTextView = (TextView) rootView.findViewById(R.id.message_text);
		updateView();
	}

	private void updateView() {
		// Empty strings are skipped as well as null, so the layout's text is never replaced with a
		// blank.
		if (message != null && !message.equals("")) {
			if (messageTextView != null) {
				messageTextView.setText(message);	
			}
		}
	}
	
	@Override
	public void onResume() {
		Log.d(TAG, "onResume");
		super.onResume();
		MobclickAgent.onPageStart(TAG_CH);
	}
	
	@Override
	public void onPause() {
		Log.d(TAG, "onPause");
		super.onPause();
		MobclickAgent.onPageEnd(TAG_CH);
	}
	
}
