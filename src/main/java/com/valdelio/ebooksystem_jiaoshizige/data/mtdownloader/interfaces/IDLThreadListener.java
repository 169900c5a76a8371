/*
 * Lets a download's threads report progress and their end back to the download they belong to.
 */
package com.valdelio.ebooksystem_jiaoshizige.data.mtdownloader.interfaces;

import com.valdelio.ebooksystem_jiaoshizige.data.mtdownloader.bizs.DLManager;
import com.valdelio.ebooksystem_jiaoshizige.data.mtdownloader.utils.DownloadException;

public interface IDLThreadListener {

	void onThreadProgress(int progress);

	/**
	 * e is null when the thread stopped without an error.
	 */
	void onThreadStop(DLManager.DLTask.DLThread thread, DownloadException e);
}
