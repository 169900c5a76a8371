/*
 * Holds one range of a download; DBManager stores its file, URLs, start, end and id.
 */
package com.valdelio.ebooksystem_jiaoshizige.data.mtdownloader.entities;

import java.io.File;

/**
 * One byte range of a download: start is the next byte to fetch, end the last one.
 */
public class ThreadInfo {

	public static enum State {
		NO, RUNNING, SUCCESS, FAIL
	}

	public File dlLocalFile;
	public String baseUrl;
	public String realUrl;
	public int start;
	public int end;
	public String id;
	/**
	 * count, retryCount and state are not stored, so a range read back from DBManager starts again
	 * at zero retries and state NO.
	 */
	public int count;
	public int retryCount = 0;
	public State state = State.NO;

	public ThreadInfo(File dlLocalFile, String baseUrl, String realUrl, int start, int end, String id) {
		this.dlLocalFile = dlLocalFile;
		this.baseUrl = baseUrl;
		this.realUrl = realUrl;
		this.start = start;
		this.end = end;
		this.id = id;
	}
}
