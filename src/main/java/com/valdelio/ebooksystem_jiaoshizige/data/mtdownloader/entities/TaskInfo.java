/*
 * Holds one download's state; DBManager stores the first six fields, while the four thread counts
 * exist only in memory.
 */
package com.valdelio.ebooksystem_jiaoshizige.data.mtdownloader.entities;

import java.io.File;

/**
 * One download: its file, its URLs, its total length and what has arrived, and its threads' counts.
 */
public class TaskInfo {
	public File dlLocalFile;
	public String baseUrl;
	public String realUrl;
	public int progress;
	public int length;
	public int expectSize;

	/**
	 * Counts of the task's threads by state, kept while the download runs and lost on restart.
	 */
	public int runningThreadSum;
	public int succeedThreadSum;
	public int failedThreadSum;
	public int waitingThreadSum;

	public TaskInfo(File dlLocalFile, String baseUrl, String realUrl, int progress, int length, int expectSize) {
		this.dlLocalFile = dlLocalFile;
		this.baseUrl = baseUrl;
		this.realUrl = realUrl;
		this.progress = progress;
		this.length = length;
		this.expectSize = expectSize;
	}
}
