/*
 * Looks up and stores playback positions in video_progress, one row per video id; failures print
 * their stack trace and give null or false.
 */
package com.valdelio.ebooksystem_jiaoshizige.mediaplay;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.valdelio.ebooksystem_jiaoshizige.app.AppSqliteHelper;

import java.util.List;

public class VideoProgressHelper {

	private static Dao<VideoProgress, Integer> dao(Context context) throws Exception {
		return AppSqliteHelper.getInstance(context.getApplicationContext()).getVideoProgressDao();
	}

	/**
	 * The stored progress of the video, or null.
	 */
	public static VideoProgress queryVideoProgress(String videoId, Context context) {
		// A null id is never queried and simply has no stored progress.
		if (videoId == null) {
			return null;
		}
		try {
			List<VideoProgress> rows = dao(context).queryForEq("video_id", videoId);
			return rows.isEmpty() ? null : rows.get(0);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Stores the progress as the one row of its video.
	 */
	public static synchronized boolean saveVideoProgress(VideoProgress videoProgress, Context context) {
		// Synchronized so two saves of the same video cannot both find no row and both insert.
		try {
			VideoProgress existing = queryVideoProgress(videoProgress.videoId, context);
			if (existing != null) {
				// Taking the existing row's id makes createOrUpdate update that row instead of
				// inserting a second one for the unique video_id.
				videoProgress.id = existing.id;
			}
			dao(context).createOrUpdate(videoProgress);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
