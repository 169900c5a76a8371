/*
 * Shows a screen whose text joins the app's version name and version code with a hyphen after the
 * label, so name 1.4 and code 14 show as "1.4-14".
 */
package com.valdelio.ebooksystem_jiaoshizige.main.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.valdelio.ebooksystem_jiaoshizige.R;
import com.valdelio.ebooksystem_jiaoshizige.utils.DeviceUtil;

/**
 * The app's name and version.
 */
public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_activity);
		((TextView) findViewById(R.id.about_version_text)).setText(
				"版本号：" + DeviceUtil.getAppVersionName(this) + "-" + DeviceUtil.getAppVersionCode(this));
	}
}
