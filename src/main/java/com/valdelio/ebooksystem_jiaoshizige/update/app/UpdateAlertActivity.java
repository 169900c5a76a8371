/*
 * Shows the details of a found update with ignore, update and later buttons. The activity only
 * hosts UpdateAlertFragment, which reads the UpdateResponse and trigger from the launching intent.
 * Ignore writes the version code to the "download" preferences that UpdateAgent reads as the
 * skipped version. Update queues the APK with DownloadManager and stores its ID and trigger there
 * for UpdateBroadcastReceiver. Ignore, later and a started download each send an upgrade
 * statistic.
 */
package com.valdelio.ebooksystem_jiaoshizige.update.app;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.valdelio.ebooksystem_jiaoshizige.R;
import com.valdelio.ebooksystem_jiaoshizige.common.Def;
import com.valdelio.ebooksystem_jiaoshizige.statistics.StatisticsManager;
import com.valdelio.ebooksystem_jiaoshizige.utils.DeviceUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

/**
 * Shows the prompt for a new app version.
 */
public class UpdateAlertActivity extends FragmentActivity{
    private static final String TAG = UpdateAlertActivity.class.getSimpleName();
    private static final String TAG_CH = "更新提示页";
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_alert_activity);
		// Adds the fragment only on a fresh start; after re-creation the restored fragment is
		// reused, so no second copy is stacked.
		if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new UpdateAlertFragment())
                    .commit();
        }
	}
	
	@Override
    protected void onResume() {
        super.onResume();

        // umeng
        MobclickAgent.onPageStart(TAG_CH);
        MobclickAgent.onResume(this);
    }
	
	@Override
    protected void onPause() {
        super.onPause();

        // umeng
        MobclickAgent.onPageEnd(TAG_CH);
        MobclickAgent.onPause(this);
    }
	

	/**
     * Fragment showing the update description and its buttons.
     */
    public static class UpdateAlertFragment extends Fragment {
    	/**
    	 * A separate page name, so the fragment is tracked apart from its activity.
    	 */
    	private final String TAG_CH = "自动更新提示框";
    	private UpdateResponse updateInfo = null;
    	/**
    	 * Stays NULL when the extra is missing or is not a constant name, since valueOf then
    	 * throws and the error is ignored.
    	 */
    	private Def.Statistics.AppUpgradeTrigger trigger = Def.Statistics.AppUpgradeTrigger.NULL ;
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.update_alert_fragment, container, false);
            Intent intent = getActivity().getIntent();
            // Read as Serializable, so it is the UpdateResponse that UpdateAgent put under the
            // same key.
            updateInfo = (UpdateResponse)intent.getSerializableExtra("update_response");
            try{
            	trigger = Def.Statistics.AppUpgradeTrigger.valueOf(intent.getStringExtra("TRIGGER"));
            }catch(Exception e){
            	
            }
            initViews(rootView);
            
            // Without a response there is nothing to show, so the activity closes and no view is
            // returned.
            if(updateInfo == null){
            	getActivity().finish();
            	rootView = null;
            }
            
            return rootView;
        }
        
        private void initViews(View rootView){
        	if(rootView != null && updateInfo != null){
        		TextView descView = (TextView) rootView.findViewById(R.id.update_desc_text_view);
        		String versionCode = updateInfo.getVersionCode();
        		String versionName = updateInfo.getVersionName();
        		String desc = updateInfo.getVersionDesc();
        		// Shows the version name and code joined by a hyphen, then the description on its
        		// own line.
        		String showStr = "版本号：" + versionName +"-"+versionCode + "\n";
        		showStr += "新版本描述：" + desc + "\n";
        		descView.setText(showStr);
        		
        		TextView ignoreBtn = (TextView) rootView.findViewById(R.id.update_ignore_btn);
        		ignoreBtn.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						// UpdateAgent reads the stored code only on its first initialize in a
						// process, so the skip takes effect after the process restarts.
						setIgnore();
						getActivity().finish();
						// Sent after finishing and marked IGNORE; the cancel button sends LATER
						// instead.
						StatisticsManager.sendStatisticsForAppUpgrade(trigger, Def.Statistics.AppUpgradeMethod.SYSTEM, Def.Statistics.AppUpgradeState.IGNORE, "");
					}
				});
        		
        		TextView updateBtn = (TextView) rootView.findViewById(R.id.update_ok_btn);
        		updateBtn.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						beginDownload();
					}
				});
        		
        		TextView cancelBtn = (TextView) rootView.findViewById(R.id.update_cancel_btn);
        		cancelBtn.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						getActivity().finish();
						// Fades the dialog out instead of using the default transition.
						getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
						StatisticsManager.sendStatisticsForAppUpgrade(trigger, Def.Statistics.AppUpgradeMethod.SYSTEM, Def.Statistics.AppUpgradeState.LATER, "");
					}
				});
        		
        	}
        }

		@SuppressLint("NewApi")
		@TargetApi(9)
		private void beginDownload() {
			try {
				Context context = getActivity();
	            String url = updateInfo.getVersionURL();
	            DownloadManager dm = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
	            Uri uri = Uri.parse(url);
				
	            if(DeviceUtil.canUseSamaUpdate(getActivity())){
		            DownloadManager.Request request = new DownloadManager.Request(uri);
					    String apkName = "zaxue_app_dl_j_temp.apk";
						File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
						File apkFile = new File(path, apkName);
						// Removes an earlier download with the same fixed name, so the new file
						// takes that name.
						if(apkFile.exists()){
							apkFile.delete();
						}
				
						request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, apkName);
			            request.setVisibleInDownloadsUi(true);
						
			            long downloadID = dm.enqueue(request);
			            
			            // UpdateBroadcastReceiver matches its completion broadcast against apk_id
			            // and reads the trigger back for its statistic; commit writes before the
			            // activity finishes.
			            SharedPreferences sp = context.getSharedPreferences("download", Context.MODE_PRIVATE); 
			            SharedPreferences.Editor editor = sp.edit();
			            editor.putLong("apk_id", downloadID);
			            editor.putString("trigger", trigger.name());
			            editor.commit();
			            StatisticsManager.sendStatisticsForAppUpgrade(trigger, Def.Statistics.AppUpgradeMethod.SYSTEM, Def.Statistics.AppUpgradeState.START, "");
			            // The activity closes only after the download is queued and recorded.
			            getActivity().finish();
	            }
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(getActivity(), "下载遇到问题, 请尝试到官网下载.\n官网地址: http://www.ebook-app.example", Toast.LENGTH_SHORT).show();
			}
		}
        
        private void setIgnore(){
			SharedPreferences sp = getActivity().getSharedPreferences("download", Context.MODE_PRIVATE); 
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("ignore_version", updateInfo.getVersionCode());
			editor.commit();
		}

		@Override
    	public void onResume() {
        	super.onResume();
        	MobclickAgent.onPageStart(TAG_CH);
        }
    
        @Override
        public void onPause() {
            super.onPause();
            MobclickAgent.onPageEnd(TAG_CH);
        }
        
    }
    

}
