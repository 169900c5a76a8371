/*
 * Downloads an APK through the system DownloadManager. When a download-complete broadcast arrives
 * for a file ending in apk, it opens the package installer for that file. The receiver must be
 * registered before the download finishes and unregistered later with the same Context. While it
 * is registered, every completed download is checked, not only the ones started here.
 */
package com.valdelio.ebooksystem_jiaoshizige.utils;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;

public class ApkUtil {
	
	private static final String TAG = ApkUtil.class.getSimpleName();
	private Context context = null;
	public ApkUtil(Context context) {
		this.context = context;
	}
	
	public void registerReceiver(Context context) {
		context.registerReceiver(receiver,
				new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
	}

	public void unregisterReceiver(Context context) {
		context.unregisterReceiver(receiver);
	}
	
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				DownloadManager dMgr = (DownloadManager) context
						.getSystemService(Context.DOWNLOAD_SERVICE);
				// Broadcasts with any other action are ignored.
				if (!DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent
						.getAction()))
					return;
				DownloadManager.Query query = new DownloadManager.Query();
				long downloadId = intent.getLongExtra(
						DownloadManager.EXTRA_DOWNLOAD_ID, 0);
				// Limits the query to the single download named in the broadcast.
				query.setFilterById(downloadId);
				Cursor c = dMgr.query(query);
				if (c.moveToFirst()) {
					String apkFilePath = c.getString(c
							.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
					if (apkFilePath != null) {
						File apkFile = new File(apkFilePath);
						if (apkFile.exists()) {
							final String apkFileName = apkFile.getName();
							if (apkFileName != null) {
								String extension = FileUtil.getExtensionName(apkFileName);
								// Only files whose extension is apk, in any case, are handed to
								// the installer; others stay where they are.
								if (extension != null && extension.equalsIgnoreCase("apk")) {
									installAPK(context, apkFilePath);
								}
							}
						}
					}
				}
				// The cursor is closed whether or not a row was found.
				c.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	public void downloadApk(Context context, String url, String fileName) {
		try {			
			DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);			
			Uri uri = Uri.parse(url);			
			DownloadManager.Request request = new DownloadManager.Request(uri);			
			File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
			// The name is kept to its last part, so the package stays in the downloads folder.
			fileName = new File(fileName).getName();
			File file = new File(path, fileName);
			// Any earlier file of the same name is deleted before enqueuing, so the new download
			// takes its place.
			if(file.exists()) {
				file.delete();
			}
			
			request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,fileName);
			
			request.setVisibleInDownloadsUi(true);			
			// enqueue returns at once while the download runs in the background; completion
			// reaches the receiver above.
			dm.enqueue(request);
			
		} catch(Exception e) {
			e.printStackTrace();
			Toast.makeText(context, "\u4e0b\u8f7d\u9047\u5230\u95ee\u9898, \u8bf7\u7a0d\u540e\u91cd\u8bd5.", Toast.LENGTH_SHORT).show();
		}
	}
	
	public void installAPK(Context context, String fileName) {
		File f = new File(fileName);
		if (f.exists()) {
			Intent intent = new Intent();
			// NEW_TASK is needed because the Context may be a receiver's Context rather than an
			// Activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction(Intent.ACTION_VIEW);
			// A file URI with the package-archive MIME type makes ACTION_VIEW open the installer.
			intent.setDataAndType(Uri.parse("file://" + f.toString()),
					"application/vnd.android.package-archive");
			context.startActivity(intent);
		} 
	}
	
}
