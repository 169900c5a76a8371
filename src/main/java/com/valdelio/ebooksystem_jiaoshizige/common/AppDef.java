/*
 * Builds absolute paths of the app's folders from the App singleton's storage directories; the two
 * external paths are only computed, not created, while getDir creates its folder if it is absent.
 */
package com.valdelio.ebooksystem_jiaoshizige.common;

import com.valdelio.ebooksystem_jiaoshizige.app.App;

import java.io.File;

/**
 * The app's folders, without a trailing separator.
 */
public class AppDef {

	private static File externalDir() {
		// getExternalFilesDir gives null when shared storage is not available, so the internal
		// files directory is used instead.
		File dir = App.getInstance().getExternalFilesDir(null);
		return dir != null ? dir : App.getInstance().getFilesDir();
	}

	public static String appExternalDirForOffline() {
		return new File(externalDir(), "offline").getAbsolutePath();
	}

	public static String appExternalDirForPlugins() {
		return new File(externalDir(), "plugins").getAbsolutePath();
	}

	/**
	 * App-private, since a plug-in's library is loaded from it.
	 */
	public static String appInternalDirForPlugins() {
		return App.getInstance().getDir("plugins", 0).getAbsolutePath();
	}
}
