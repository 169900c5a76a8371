/*
 * Static device queries: the network class, the app version, download support, storage space and a
 * one-time channel flag kept in SharedPreferences. Most methods take a context. getDeviceSpace and
 * hasEnoughExternalSpace instead use the application context stored by init, and fall back to the
 * shared external storage folder until init has run.
 */
package com.valdelio.ebooksystem_jiaoshizige.utils;

import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.telephony.TelephonyManager;

import java.io.File;

public class DeviceUtil {

	private static final String CHANNEL_PREFERENCE = "channel_log";
	private static final String KEY_CHANNEL_LOGED = "channel_loged";

	/**
	 * The application context, so holding it in a static field does not keep an activity alive.
	 */
	private static Context context = null;

	public static void init(Context theContext) {
		context = theContext.getApplicationContext();
	}

	/**
	 * 0: offline, 1: wap, 2: 2g, 3: 3g, 4: wifi.
	 */
	public static int getNetworkType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		// No active network, or one that is not connected, counts as offline.
		if (info == null || !info.isConnected()) {
			return 0;
		}
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return 4;
		}
		// The extra info is checked for "wap" in any letter case before the subtype is considered,
		// so a matching network ranks as 1 whatever its speed.
		String extra = info.getExtraInfo();
		if (extra != null && extra.toLowerCase().contains("wap")) {
			return 1;
		}
		// The listed older mobile subtypes map to 2. Every other subtype, including unknown ones
		// and non-wifi types, maps to 3.
		switch (info.getSubtype()) {
		case TelephonyManager.NETWORK_TYPE_GPRS:
		case TelephonyManager.NETWORK_TYPE_EDGE:
		case TelephonyManager.NETWORK_TYPE_CDMA:
		case TelephonyManager.NETWORK_TYPE_1xRTT:
		case TelephonyManager.NETWORK_TYPE_IDEN:
			return 2;
		default:
			return 3;
		}
	}

	public static String getAppVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// An empty name when the package cannot be found.
			return "";
		}
	}

	public static int getAppVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// Zero when the package cannot be found.
			return 0;
		}
	}

	/**
	 * True when the system DownloadManager can fetch the new APK; otherwise the Umeng update is used.
	 */
	public static boolean canUseSamaUpdate(Context context) {
		// Without a download service the system downloader cannot be used.
		if (context.getSystemService(Context.DOWNLOAD_SERVICE) == null) {
			return false;
		}
		try {
			// If the downloads provider package is disabled, by the system or by the user, the
			// system downloader is ruled out; a default or enabled state allows it.
			int state = context.getPackageManager().getApplicationEnabledSetting("com.android.providers.downloads");
			return state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED
					&& state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER;
		} catch (IllegalArgumentException e) {
			// This call throws IllegalArgumentException when the package name is unknown to the
			// package manager, and that case is treated as usable.
			return true;
		}
	}

	public static DeviceSpace getDeviceSpace() {
		DeviceSpace space = new DeviceSpace();
		File internal = Environment.getDataDirectory();
		// Sizes are in bytes; usable space is what this app may write, which can be less than all
		// free space.
		space.internalTotalSize = internal.getTotalSpace();
		space.internalAvailSize = internal.getUsableSpace();
		// Prefers the app's own external folder, which can be null when external storage is not
		// mounted.
		File external = context != null ? context.getExternalFilesDir(null) : null;
		if (external == null) {
			external = Environment.getExternalStorageDirectory();
		}
		space.externalTotalSize = external.getTotalSpace();
		space.externalAvailSize = external.getUsableSpace();
		return space;
	}

	/**
	 * An unknown size (0 or less) is taken as fitting.
	 */
	public static boolean hasEnoughExternalSpace(long size) {
		// Strictly more space than the size is needed. Example: a size of 100 with exactly 100
		// bytes free returns false.
		return size <= 0 || getDeviceSpace().externalAvailSize > size;
	}

	public static boolean hasChannelLoged(Context context) {
		return context.getSharedPreferences(CHANNEL_PREFERENCE, Context.MODE_PRIVATE).getBoolean(KEY_CHANNEL_LOGED, false);
	}

	public static void setChannelLoged(Context context) {
		// apply writes in the background; once set, the flag is never cleared by this class.
		context.getSharedPreferences(CHANNEL_PREFERENCE, Context.MODE_PRIVATE).edit().putBoolean(KEY_CHANNEL_LOGED, true).apply();
	}
}
