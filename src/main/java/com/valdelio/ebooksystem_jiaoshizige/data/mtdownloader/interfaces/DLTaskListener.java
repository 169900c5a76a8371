/*
 * Gives download callbacks as a class with empty defaults, so a caller overrides only the steps it
 * needs, as KnowledgeManager does with onFinish and onError.
 */
package com.valdelio.ebooksystem_jiaoshizige.data.mtdownloader.interfaces;

import com.valdelio.ebooksystem_jiaoshizige.data.mtdownloader.utils.DownloadException;

import java.io.File;

/**
 * What a download reports; every step does nothing unless a subclass overrides it.
 */
public class DLTaskListener {

	public void onStart(String fileName, String realUrl) {
	}

	public boolean onConnect(int type, String msg) {
		return true;
	}

	public void onProgress(int progress) {
	}

	public void onProgress(int progress, long total, long downloaded) {
	}

	public void onFinish(File file) {
	}

	public void onError(DownloadException e) {
	}
}
