/*
 * One ORMLite row per video id holding where playback stopped.
 */
package com.valdelio.ebooksystem_jiaoshizige.mediaplay;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Where playback of a video stopped, in milliseconds.
 */
@DatabaseTable(tableName = "video_progress")
public class VideoProgress {

	@DatabaseField(generatedId = true, columnName = "id")
	int id;

	/**
	 * Unique, so each video has at most one row and a save must reuse the existing id.
	 */
	@DatabaseField(columnName = "video_id", unique = true, index = true)
	String videoId;

	@DatabaseField(columnName = "progress")
	long progress;

	/**
	 * No-argument constructor that ORMLite uses to build rows it reads.
	 */
	VideoProgress() {
	}

	public VideoProgress(String videoId, long progress) {
		this.videoId = videoId;
		this.progress = progress;
	}

	public long getProgress() {
		return progress;
	}
}
