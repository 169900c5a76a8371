/*
 * Provides a per-installation identifier and reads manifest meta-data. The identifier is a random
 * UUID written once to a file in the app's files directory; it is read back and cached in a static
 * field for the life of the process. channel returns the UMENG_CHANNEL meta-data of the
 * application element. Each private reader looks up one manifest component with GET_META_DATA and
 * returns the named string, or null.
 */
package com.valdelio.ebooksystem_jiaoshizige.app;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

public class AppInfo {

	private static final String preferenceFileName = "app_preference";
	private static String zaxueDeviceId = null;
	/**
	 * Synchronized so that two first calls cannot both create the file. The first call creates the
	 * file if it is missing and reads it, and later calls return the cached value. Read or write
	 * failures are rethrown unchecked.
	 */
	synchronized public static String zaxueDeviceId(Context context) {

		if (zaxueDeviceId == null) {
			try {
				File installation = new File(context.getFilesDir(), preferenceFileName);
				if (!installation.exists())
					writeInstallationFile(installation);
				zaxueDeviceId = readInstallationFile(installation);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		} 

		return zaxueDeviceId;
	}

	private static String readInstallationFile(File filename) throws IOException {
		RandomAccessFile raf = new RandomAccessFile(filename, "r");
		// The buffer is sized to the whole file length, so the full identifier is read in one
		// pass.
		byte[] bytes = new byte[(int) raf.length()];
		raf.readFully(bytes);
		raf.close();
		// Decoded with the platform default charset; the UUID text is ASCII, so it reads back
		// exactly as it was written.
		return new String(bytes);
	}

	private static void writeInstallationFile(File filename) throws IOException {
		FileOutputStream out = new FileOutputStream(filename);
		// Produces 36 characters in 8-4-4-4-12 hexadecimal groups with dashes.
		String id = UUID.randomUUID().toString();
		out.write(id.getBytes());
		out.close();
	}
	
	public static String channel(Context context) {
		return readMetaDataFromApplication(context, "UMENG_CHANNEL");
		
	}
	
	private static String readMetaDataFromApplication(Context context, String name) {
		String result=null;

		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			// Bundle.getString returns null for an absent key; a NameNotFoundException also leaves
			// the result null after printing.
			result = info.metaData.getString(name);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * The same lookup, made against the receiver entry for the given class.
	 */
	private static String readMetaDataFromBroadCast(Context context, Class<?> receiverClass, String name) {
		String result = null;

		try {
			ComponentName cn = new ComponentName(context, receiverClass);
			ActivityInfo info = context.getPackageManager().getReceiverInfo(cn,
					PackageManager.GET_META_DATA);
			result = info.metaData.getString(name);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return result;
	}
	
	/**
	 * The same lookup, made against the service entry for the given class.
	 */
	private static String readMetaDataFromService(Context context, Class<?> serviceClass, String name) {
		String result = null;

		try {
			ComponentName cn = new ComponentName(context, serviceClass);
			ServiceInfo info = context.getPackageManager().getServiceInfo(cn,
					PackageManager.GET_META_DATA);
			result = info.metaData.getString(name);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return result;
	}

	private static String readMetaDataFromActivity(Activity activity, String name) {
		String result=null;

		try {
			// Uses the activity's own component name, so it reads the meta-data declared on that
			// activity.
			ActivityInfo info = activity.getPackageManager().getActivityInfo(activity.getComponentName(), PackageManager.GET_META_DATA);
			result = info.metaData.getString(name);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		return result;
	}

}
