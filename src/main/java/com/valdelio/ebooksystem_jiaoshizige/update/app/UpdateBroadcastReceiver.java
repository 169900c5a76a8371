/*
 * Reacts to a DownloadManager broadcast for the APK queued by UpdateAlertFragment and opens the
 * system installer for it. onReceive matches the download ID against apk_id in the "download"
 * preferences. getDownloadedPath then finds the file, and matchesInstalledApp checks its package
 * name and signatures against the running app before the install intent starts.
 */
package com.valdelio.ebooksystem_jiaoshizige.update.app;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.widget.Toast;

import java.util.Arrays;
import java.util.HashSet;

import com.valdelio.ebooksystem_jiaoshizige.common.Def;
import com.valdelio.ebooksystem_jiaoshizige.statistics.StatisticsManager;

public class UpdateBroadcastReceiver extends BroadcastReceiver {
	@SuppressLint("NewApi")
	@Override
	public void onReceive(Context context, Intent intent) {
		try{
	        // The defaults -1 and 0 differ, so a broadcast without an ID never matches an unset
	        // preference.
	        long downloadID = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
	        SharedPreferences sp = context.getSharedPreferences("download", Context.MODE_PRIVATE); 
	        long myDownloadID = sp.getLong("apk_id", 0);
	        if(downloadID == myDownloadID){
	        	// valueOf throws on a name that is not a constant, and the catch below then drops
	        	// the whole broadcast.
	        	Def.Statistics.AppUpgradeTrigger trigger = Def.Statistics.AppUpgradeTrigger.valueOf( sp.getString("trigger", "NULL") );
	        	DownloadManager dm = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);		  
	        	Intent installIntent = new Intent(Intent.ACTION_VIEW);		        	
	        	Uri localAPKURI = dm.getUriForDownloadedFile(myDownloadID);
	        	installIntent.setDataAndType(localAPKURI ,"application/vnd.android.package-archive");  
	        	// Required to start an activity from a receiver's context, which is not an
	        	// activity.
	        	installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        	
	        	PackageManager pm = context.getPackageManager(); // 得到PackageManager对象
	        	ComponentName cn = installIntent.resolveActivity(pm);
	        	// Success is reported when the download finishes, before the installer and
	        	// signature checks.
	        	StatisticsManager.sendStatisticsForAppUpgrade(trigger, Def.Statistics.AppUpgradeMethod.SYSTEM, Def.Statistics.AppUpgradeState.SUCC, "");
	        	if(cn == null){
	        		// no installer available on this system
	        		Toast.makeText(context, "很报歉, 您的系统不支持安装此更新.\n请到http://www.ebook-app.example手动下载安装", Toast.LENGTH_SHORT).show();
					
	        	}
	        	else if(matchesInstalledApp(context, getDownloadedPath(dm, myDownloadID))){
	        		context.startActivity(installIntent);
	        	}
	        	else{
	        		Toast.makeText(context, "下载遇到问题, 请尝试到官网下载.\n官网地址: http://www.ebook-app.example", Toast.LENGTH_SHORT).show();
	        	}
	        }
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Converts the download's local URI column to a file path, or returns null if the row or the
	 * URI is missing; the cursor is closed on every path.
	 */
	private static String getDownloadedPath(DownloadManager dm, long id) {
		Cursor c = dm.query(new DownloadManager.Query().setFilterById(id));
		if (c == null) {
			return null;
		}
		try {
			if (c.moveToFirst()) {
				String local = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
				if (local != null) {
					return Uri.parse(local).getPath();
				}
			}
			return null;
		} finally {
			c.close();
		}
	}

	/**
	 * Compares signatures as sets, so order and duplicates do not matter. A missing archive, no
	 * signatures or another package name each give false.
	 */
	private static boolean matchesInstalledApp(Context context, String apkPath) throws PackageManager.NameNotFoundException {
		if (apkPath == null) {
			return false;
		}
		PackageManager pm = context.getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null || archive.signatures.length == 0
				|| !context.getPackageName().equals(archive.packageName)) {
			return false;
		}
		PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
		return installed.signatures != null
				&& new HashSet<Signature>(Arrays.asList(installed.signatures)).equals(new HashSet<Signature>(Arrays.asList(archive.signatures)));
	}

	
}
