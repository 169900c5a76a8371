/*
 * Plays one video full screen with the Vitamio player, using a ready offline copy when one exists
 * and otherwise the stream URL from the intent extras. onCreate reads the extras and saved
 * progress, initViews picks the URI, and playVideo wires the prepared, play-state, completion and
 * error listeners, while onInfo and onBufferingUpdate drive the buffering overlay. The lifecycle
 * methods save and restore the playback position through VideoProgressHelper and start or stop a
 * background thread that reports once when the video is really playing. Touch events go through a
 * GestureDetector whose listener maps horizontal drags to seeking, right-edge vertical drags to
 * volume and other vertical drags to brightness, and a Handler hides those overlays after the
 * finger lifts. Statistics calls are sent throughout, most of them tagged with one random session
 * id per activity instance.
 */
package com.valdelio.ebooksystem_jiaoshizige.mediaplay.custom;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.valdelio.ebooksystem_jiaoshizige.R;
import com.valdelio.ebooksystem_jiaoshizige.mediaplay.VideoProgress;
import com.valdelio.ebooksystem_jiaoshizige.mediaplay.VideoProgressHelper;
import com.valdelio.ebooksystem_jiaoshizige.statistics.StatisticsManager;
import com.valdelio.ebooksystem_jiaoshizige.user.data.offlinestore.OfflineResource;
import com.valdelio.ebooksystem_jiaoshizige.user.data.offlinestore.OfflineResourceManager;
import com.valdelio.ebooksystem_jiaoshizige.user.logic.UserManager;
import com.valdelio.ebooksystem_jiaoshizige.utils.ScreenDensityUtil;
import com.valdelio.ebooksystem_jiaoshizige.utils.WebUtil;
import com.umeng.analytics.MobclickAgent;

import io.vov.vitamio.LibsChecker;
import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.widget.MediaController;
import io.vov.vitamio.widget.VideoView;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.UUID;

@SuppressWarnings("deprecation")
public class FullScreenVideoActivity extends FragmentActivity implements MediaPlayer.OnInfoListener,
		MediaPlayer.OnBufferingUpdateListener {

	private static final String TAG = FullScreenVideoActivity.class.getSimpleName();
	/**
	 * Page name passed to MobclickAgent.onPageStart and onPageEnd in onResume and onPause.
	 */
	private static final String TAG_CH = "视频全屏页";
	private String videoUrl = null;
	private String videoId;
	/**
	 * Local path of a ready offline copy, or null; when set it wins over videoUrl in initViews and
	 * makes the one-time online fallback dialog in onError possible.
	 */
	private String cachedVideoPath = null;
	/**
	 * Counts onError calls over the life of the activity; only the first error can offer the
	 * online fallback.
	 */
	private int playErrorCount = 0;
	/**
	 * URI chosen by initViews or by the fallback dialog; retries hand a new URI straight to
	 * playVideo, whose listeners use that parameter, so this field keeps the earlier value.
	 */
	private Uri uri = null;
	/**
	 * Position in ms captured in onPause and replayed by seekTo in onResume; it is reset to 0
	 * afterwards, and 0 means "look up the stored progress".
	 */
	private long playPosition = 0;

	/**
	 * Retry counter appended as retry_num; the check retryNum <= 4 allows at most five reloads
	 * (values 1 to 5).
	 */
	private int retryNum = 0;

	private MediaController mediaController = null;// 用来显示视频播放进度，播放暂停等
	private VideoView videoView = null;// 视频播放控件
	private ProgressBar progressBar = null;// 下载资源进度显示
	private TextView downloadRateView = null;// 下载速率
	private TextView loadRateView = null;// 加载进度

	// 记录当前已经发出统计次数的次数
	private int curStatNumForVideoBufferDownloadRateChange = 0;
	/**
	 * Caps the download-rate statistics at five reports per activity instance.
	 */
	private int maxStatNumForVideoBufferDownloadRateChange = 5;

	// / session id，用于区分用户播放的不同视频
	private String sessionIdForPlay = UUID.randomUUID().toString();

	private GestureDetector gestureDetector;
	private View gestureVolumeLayout;
	private ImageView gesture_iv_progress;
	private View gestureProgressLayout;
	private View gestureBrightnessLayout;

	private TextView gesture_tv_progress;
	private TextView gesture_tv_volume;
	private ImageView gesture_iv_volume;
	private TextView gesture_tv_brightness;
	/**
	 * Duration in ms, set when playback starts and 0 before that; used to bound forward seeks and
	 * in the play-info report from onStop.
	 */
	private long playerDuration;

	/**
	 * Volatile because the UI thread writes these flags and the check thread reads them.
	 */
	private volatile boolean shouldCheck = true;
	/**
	 * Never reset to false, so the "is playing" report goes out at most once per activity even
	 * though startCheck runs again on every resume.
	 */
	private volatile boolean alreadySentPlayingStat = false;
	private Thread checkThread = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// requestWindowFeature must run before setContentView, or Android throws when the feature
		// is requested after content exists.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// When the library check fails, onCreate returns before any layout is set, so videoView
		// and the other views stay null; the lifecycle methods test videoView for null for this
		// reason.
		if (!LibsChecker.checkVitamioLibs(this))
			return;
		setContentView(R.layout.vitamio_videobuffer);
		// loadData must run before initViews, which chooses between videoUrl and cachedVideoPath.
		loadData();
		initViews();
		// uri is still null when initViews finished the activity for lack of any source.
		if (uri != null)
			StatisticsManager.sendStatisticsForUserStartVideoPlay(uri.toString(), sessionIdForPlay);
	}

	/**
	 * Reads the id and stream URL from the extras, resolves the offline copy, and records any
	 * saved progress in playStartTime for the play-info report; the actual seek happens in
	 * onResume.
	 */
	private void loadData() {
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		videoUrl = bundle.getString("video_url");
		videoId = bundle.getString("video_id");
		cachedVideoPath = getCachedPathById(videoId);
		// query video progress
		VideoProgress videoProgress = VideoProgressHelper.queryVideoProgress(videoId, this);
		if (videoProgress != null && videoProgress.getProgress() > 0) {
			playStartTime = videoProgress.getProgress();
		}
	}

	/**
	 * Queries offline records by id alone and takes the first one; its local path is returned only
	 * when the record reports it is ready, otherwise null, and a null id skips the query.
	 */
	private String getCachedPathById(String id) {
		if (id == null)
			return null;
		List<OfflineResource> queryOfflineResource = OfflineResourceManager.queryOfflineResource(this, id, null, null,
				null, null, null, null, null, null, null, null, null);
		OfflineResource oResource = null;
		if ((queryOfflineResource != null) && (queryOfflineResource.size() > 0)) {
			oResource = queryOfflineResource.get(0);
		}
		if ((oResource == null) || !oResource.isReadyToUse())
			return null;
		return oResource.getResourceLocalPath();
	}

	/**
	 * 初始化播放页面，给返回按钮添加事件响应
	 */
	@SuppressWarnings("deprecation")
	private void initViews() {
		// The listener's constructor reads the audio service and display size, so it needs the
		// activity's window to exist.
		gestureDetector = new GestureDetector(this, new GestureListener());
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		progressBar = (ProgressBar) findViewById(R.id.probar);
		downloadRateView = (TextView) findViewById(R.id.download_rate);
		loadRateView = (TextView) findViewById(R.id.load_rate);
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FullScreenVideoActivity.this.finish();
			}
		});
		// With neither a stream URL nor a cached file there is nothing to play; returning here
		// leaves uri and videoView null.
		if ((videoUrl == null || videoUrl.isEmpty()) && cachedVideoPath == null) {
			Toast.makeText(this, "未找到视频地址", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		// A cached file takes priority, so an offline copy plays even when a URL was also given.
		if (cachedVideoPath != null) {
			uri = Uri.fromFile(new File(cachedVideoPath));
		} else {
			uri = Uri.parse(videoUrl);
		}
		mediaController = (MediaController) findViewById(R.id.mediaController);
		videoView = (VideoView) findViewById(R.id.buffer);
		videoView.setMediaController(mediaController);

		this.gestureBrightnessLayout = findViewById(R.id.gesture_brightness_layout);
		this.gesture_tv_brightness = (TextView) findViewById(R.id.gesture_tv_brightness);
		this.gestureProgressLayout = findViewById(R.id.gesture_progress_layout);
		this.gesture_tv_progress = (TextView) findViewById(R.id.gesture_tv_progress);
		this.gesture_iv_progress = (ImageView) findViewById(R.id.gesture_iv_progress);
		this.gestureVolumeLayout = findViewById(R.id.gesture_volume_layout);
		this.gesture_tv_volume = (TextView) findViewById(R.id.gesture_tv_volume);
		this.gesture_iv_volume = (ImageView) findViewById(R.id.gesture_iv_volume);
		playVideo(uri);
	}

	// 点击的播放地址
	private void playVideo(final Uri uri) {
		// Each call registers all listeners again; their callbacks capture this call's uri
		// argument, which is how a retry or fallback gets its own URI into the error and
		// statistics paths.
		videoView.setVideoURI(uri);
		videoView.setMediaController(mediaController);
		videoView.requestFocus();
		videoView.setOnInfoListener(this);
		videoView.setOnBufferingUpdateListener(this);
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mediaPlayer) {
				mediaPlayer.setPlaybackSpeed(1.0f);
				if (mediaController != null) {
					mediaController.setAnchorView(videoView);
				}
				StatisticsManager.sendStatisticsForVideoPlayerPrepared(uri.toString(), sessionIdForPlay);

				// 发出正在播放统计日志
				startCheck();
			}
		});

		// 播放时间统计
		videoView.setOnPlayStateChangeListener(new MediaPlayer.OnPlayStateChangeListener() {
			@Override
			public void onStart() {
				// Wall-clock start of the current playing stretch; the next pause, stop or suspend
				// adds the elapsed time to playTimeAccum.
				playStartMoment = new Date().getTime();
				playerDuration = videoView.getDuration();
			}

			@Override
			public void onPause() {
				// Example: start at 10,000 and pause at 25,000 adds 15,000 ms to the total.
				playTimeAccum += (new Date().getTime() - playStartMoment);
			}

			@Override
			public void onStop() {
				// Player position at stop, sent as the end point of the play-info report in
				// onStop.
				playEndTime = videoView.getCurrentPosition();
				playTimeAccum += (new Date().getTime() - playStartMoment);
			}

			@Override
			public void onResume() {
				playStartMoment = new Date().getTime();
			}

			@Override
			public void onSuspend() {
				playTimeAccum += (new Date().getTime() - playStartMoment);
			}
		});
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mediaPlayer) {
				if (progressBar != null)
					progressBar.setVisibility(View.INVISIBLE);

				// Reports videoUrl rather than the uri that was played, so a cached-file success
				// is tagged with the stream URL.
				StatisticsManager.sendStatisticsForVideoPlaySucc(videoUrl, sessionIdForPlay);
				FullScreenVideoActivity.this.finish();

				// 停止发出播放统计日志
				stopCheck();
			}
		});
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mp, final int what, int extra) {

				// Counted before any branching, so retries and fallbacks all add to this total.
				playErrorCount++;

				// 停止发出播放统计日志
				stopCheck();

				// 统计播放失败
				StringBuilder sbForUser = new StringBuilder();
				sbForUser.append("视频播放错误");
				String separator = "__";
				// The developer text is NAME__code, e.g. what = -110 gives
				// MEDIA_ERROR_TIMED_OUT__-110, and any unmatched code gives MEDIA_ERROR_UNKNOWN__
				// followed by the code.
				StringBuilder sbForDeveloper = new StringBuilder();

				// 视频播放失败（错误分析）
				if (what == -5) {
					sbForUser.append("(文件或网络IO异常, 错误码").append(what).append(")");
					sbForDeveloper.append("MEDIA_ERROR_IO").append(separator).append(what);
				} else if (what == -1007) {
					sbForUser.append("(视频流格式异常, 错误码").append(what).append(")");
					sbForDeveloper.append("MEDIA_ERROR_MALFORMED").append(separator).append(what);
				} else if (what == 200) {
					sbForUser.append("(播放进度异常, 错误码").append(what).append(")");
					sbForDeveloper.append("MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK").append(separator).append(what);
				} else if (what == -110) {
					sbForUser.append("(操作超时, 错误码").append(what).append(")");
					sbForDeveloper.append("MEDIA_ERROR_TIMED_OUT").append(separator).append(what);
				} else if (what == -1010) {
					sbForUser.append("(不支持的视频格式, 错误码").append(what).append(")");
					sbForDeveloper.append("MEDIA_ERROR_UNSUPPORTED").append(separator).append(what);
				} else {
					sbForUser.append("(未知错误, 错误码").append(what).append(")");
					sbForDeveloper.append("MEDIA_ERROR_UNKNOWN").append(separator).append(what);
				}

				// 准备开始统计错误
				final String errorDetailForUser = sbForUser.toString();
				final String errorDetailForDeveloper = sbForDeveloper.toString();

				// Reporting runs on its own thread so these calls do not block the error callback.
				new Thread(new Runnable() {
					@Override
					public void run() {

						StatisticsManager.sendStatisticsForVideoPlayFail(uri.toString(), errorDetailForDeveloper, sessionIdForPlay);

						// 上报抽象过的视频url到友盟MobClick平台
						if (uri.toString().equals(videoUrl)) {
							String userid = "";
							try {
								userid = UserManager.getInstance(FullScreenVideoActivity.this).getCurUser(FullScreenVideoActivity.this).userId;
							} catch (Exception e) {
							}
							// The regex drops everything from the first question mark, e.g.
							// "a/b.mp4?k=1" becomes "a/b.mp4", before the trace, DNS, user id and
							// IP are appended.
							String errorDetail = videoUrl.replaceAll("\\?.*$", "") + "\n" + "NetworkRequestTrace" + ":\n"
									+ WebUtil.getNetworkRequestTrace(videoUrl) + "\n" + "DNS: " + WebUtil.getDNS() + "\n" + "UserId: "
									+ userid + "\n" + "IP: " + WebUtil.getIP();

							MobclickAgent.reportError(FullScreenVideoActivity.this, errorDetail);
						}
					}
				}).start();

				// Retries apply only to non-file URIs on one named host, and only while retryNum
				// is at most 4.
				if (!uri.getScheme().equals("file") && (retryNum <= 4) && uri.getHost().equals("video.example")) {
					// 重试
					retryNum++;
					// 替换掉之前已有的retry_num
					String url = uri.toString().replaceAll("&retry_num=\\d+", "") + "&retry_num=" + retryNum;
					playVideo(Uri.parse(url));
					Toast.makeText(FullScreenVideoActivity.this, "视频地址重试: " + retryNum, Toast.LENGTH_SHORT).show();
					// Returning true marks the error as handled; the retried URI is now playing.
					return true;
				}

				Toast.makeText(FullScreenVideoActivity.this, errorDetailForUser, Toast.LENGTH_LONG).show();

				// The online fallback is offered only on the first error, only when a cached copy
				// was being played and a stream URL exists; otherwise the activity closes.
				if (playErrorCount == 1 && cachedVideoPath != null && videoUrl != null && !videoUrl.isEmpty()) {
					new AlertDialog.Builder(FullScreenVideoActivity.this).setTitle("播放缓存视频出错").setMessage("在线播放?")
							.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Updating the field too makes later onInfo and back-key
									// statistics name the online URL.
									FullScreenVideoActivity.this.uri = Uri.parse(videoUrl);
									playVideo(FullScreenVideoActivity.this.uri);
								}
							}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									FullScreenVideoActivity.this.finish();
								}
							}).create().show();
				} else {
					FullScreenVideoActivity.this.finish();
				}

				return true;
			}
		});
	}

	// 一个用于检查是视频是否已经正在播放的线程
	private void startCheck() {
		try {
			checkThread = new Thread(new Runnable() {
				private synchronized void check() {
					// Leaves the loop when stopCheck clears shouldCheck, after the report is sent,
					// or when an interrupt arrives during the sleep.
					while (shouldCheck) {
						if (videoView != null && videoView.isPlaying() && !alreadySentPlayingStat) {
							StatisticsManager.sendStatisticsForVideoIsPlaying(videoUrl, sessionIdForPlay);
							alreadySentPlayingStat = true;
							shouldCheck = false;
						}
						// 只统计一次播放，发送后即结束线程
						if (alreadySentPlayingStat || !shouldCheck)
							break;
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
							break;
						}
					}
				}

				@Override
				public void run() {
					check();
				}
			});
			// stopCheck leaves this false, so it must be set back to true before the start or the
			// new thread would exit at once.
			shouldCheck = true;
			// The thread was just created, so it is never alive here and always starts.
			if (checkThread != null && !checkThread.isAlive()) {
				checkThread.start();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 停止检查线程
	private void stopCheck() {
		try {
			// The flag is cleared first so a loop that is between sleeps still exits, and the
			// interrupt wakes one that is sleeping.
			shouldCheck = false;
			if (checkThread != null) {
				checkThread.interrupt();
				checkThread = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 播放缓冲状态变化时调用此函数
	 */
	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		// Buffering start pauses the player only if it was playing and shows the overlay;
		// buffering end restarts playback unconditionally; a rate change shows extra as kb/s.
		switch (what) {
		// 开始缓冲
		case MediaPlayer.MEDIA_INFO_BUFFERING_START:
			if (videoView != null && videoView.isPlaying()) {
				videoView.pause();
				progressBar.setVisibility(View.VISIBLE);
				downloadRateView.setText("");
				loadRateView.setText("");
				downloadRateView.setVisibility(View.VISIBLE);
				loadRateView.setVisibility(View.VISIBLE);
			}

			// 记录缓冲次数+1
			StatisticsManager.sendStatisticsForVideoBufferStart(uri.toString(), sessionIdForPlay);
			break;
		// 缓冲成功
		case MediaPlayer.MEDIA_INFO_BUFFERING_END:
			// Starts playback even if the buffering start had not paused it.
			if (videoView != null)
				videoView.start();
			progressBar.setVisibility(View.GONE);
			downloadRateView.setVisibility(View.GONE);
			loadRateView.setVisibility(View.GONE);
			StatisticsManager.sendStatisticsForVideoBufferEnd(videoUrl, sessionIdForPlay);
			break;
		// 显示 下载速度
		case MediaPlayer.MEDIA_INFO_DOWNLOAD_RATE_CHANGED:
			downloadRateView.setText(extra + "kb/s" + "  ");
			// At most maxStatNumForVideoBufferDownloadRateChange reports are sent; the on-screen
			// rate keeps updating after that.
			if (curStatNumForVideoBufferDownloadRateChange < maxStatNumForVideoBufferDownloadRateChange) {
				StatisticsManager.sendStatisticsForVideoBufferDownloadRateChange(videoUrl, extra, sessionIdForPlay);
				curStatNumForVideoBufferDownloadRateChange++;
			}
			break;
		}
		return true;
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		// percent is the buffered share of the stream, shown in the loading text next to the rate.
		loadRateView.setText(percent + "%");
	}

	@Override
	protected void onPause() {

		// Saves the position only when there is an id and the position is above 0, then stops
		// playback; onResume seeks back to it.
		if (videoView != null) {
			playPosition = videoView.getCurrentPosition();
			if (videoId != null && !videoId.isEmpty() && playPosition > 0) {
				VideoProgressHelper.saveVideoProgress(new VideoProgress(videoId, playPosition), this);
			}
			videoView.stopPlayback();
		}

		super.onPause();

		// 停止发出播放统计日志
		stopCheck();

		MobclickAgent.onPageEnd(TAG_CH);
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {

		// A zero position means nothing was captured in this instance, so the stored progress is
		// read, e.g. a saved 125000 leads to seekTo(125000).
		if (playPosition == 0 && videoId != null && !videoId.isEmpty()) {
			VideoProgress videoProgress = VideoProgressHelper.queryVideoProgress(videoId, this);
			if (videoProgress != null && videoProgress.getProgress() > 0) {
				playPosition = videoProgress.getProgress();
			}
		}

		if (playPosition > 0 && videoView != null) {
			videoView.seekTo(playPosition);
			// Cleared after seeking so the next resume re-reads stored progress instead of reusing
			// this value.
			playPosition = 0;
		}
		super.onResume();
		if (videoView != null) {
			videoView.start();
		}

		// 发出正在播放统计日志
		startCheck();

		MobclickAgent.onPageStart(TAG_CH);
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onStop() {

		if (videoView != null && videoView.isPlaying()) {
			videoView.stopPlayback();
		}
		// 停止发出播放统计日志
		stopCheck();

		// Sends accumulated wall-clock play time, duration, the saved start position and the end
		// position for this video id.
		StatisticsManager.sendStatisticsForUserVideoPlayInfo(videoId, playTimeAccum, playerDuration, playStartTime, playEndTime);
		super.onStop();
	}

	@Override
	protected void onDestroy() { // make sure that the check thread is
									// killed(once)
		// 停止发出播放统计日志
		stopCheck();
		super.onDestroy();
	}

	// 如果视频播放页面按下了返回键，则记录这事件
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Records a user stop on the back key, then lets the default handling close the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			StatisticsManager.sendStatisticsForUserStopVideoPlay(uri.toString(), sessionIdForPlay);
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Media controller that adds a right-aligned exit label on each setAnchorView call and
	 * finishes the activity when the label is tapped; setFullScreenText changes the label once it
	 * exists.
	 */
	private class CustomMediaController extends MediaController {

		private TextView fullScreenText = null;// "退出"
		private Context context;

		public CustomMediaController(Context context) {
			super(context);
			this.context = context;
		}

		@Override
		public void setAnchorView(View view) {
			super.setAnchorView(view);
			fullScreenText = new TextView(context);
			fullScreenText.setText("退出");
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
			fullScreenText.setPadding(20, 20, 20, 20);
			int color = context.getResources().getColor(R.color.english_common_blue);
			fullScreenText.setTextColor(color);
			addView(fullScreenText, lp);
			fullScreenText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					FullScreenVideoActivity.this.finish();
				}
			});
			setFileNameVisibility(View.INVISIBLE);
		}

		public void setFullScreenText(String text) {
			if (fullScreenText != null) {
				fullScreenText.setText(text);
			}
		}
	}

	/**
	 * Message 0 hides all three gesture overlays; endGesture posts it 500 ms after the finger
	 * lifts.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				gestureVolumeLayout.setVisibility(View.INVISIBLE);
				gestureProgressLayout.setVisibility(View.INVISIBLE);
				gestureBrightnessLayout.setVisibility(View.INVISIBLE);
				break;
			default:
				break;
			}
		}

	};
	/**
	 * True between gestures; the first onScroll of a drag picks the mode and later scrolls keep it
	 * until endGesture sets this back.
	 */
	private boolean firstScroll = true;
	private long playStartMoment = 0;
	private long playTimeAccum = 0;
	private long playStartTime = 0;
	private long playEndTime = 0;

	/**
	 * Turns drags into seek, volume or brightness changes; the mode is fixed by the first scroll
	 * of each drag, and each later scroll updates the player or window and the matching overlay.
	 */
	private class GestureListener extends GestureDetector.SimpleOnGestureListener {

		/** 滑动 */
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// Ties count as horizontal. For a vertical drag, a start x above four fifths of the
			// width means volume, e.g. past 864 px on a 1080 px wide screen; anything left of that
			// means brightness.
			if (firstScroll) {// 以触摸屏幕后第一次滑动为标准，避免在屏幕上操作切换混乱
				oldY = e1.getY();
				if (Math.abs(distanceX) >= Math.abs(distanceY)) {
					GESTURE_FLAG = GESTURE_MODIFY_PROGRESS;
				} else if (e1.getX() > windowWidth * 4.0 / 5) {// 右边滑动
					GESTURE_FLAG = GESTURE_MODIFY_VOLUME;
					oldVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
				} else {// 左边滑动
					GESTURE_FLAG = GESTURE_MODIFY_BRIGHTNESS;
					oldBrightness = getWindow().getAttributes().screenBrightness;
				}
			}

			// Re-read on every scroll, so each seek step starts from the player's current
			// position.
			playerCurrentPosition = videoView.getCurrentPosition();
			if (GESTURE_FLAG == GESTURE_MODIFY_PROGRESS) {
				gestureVolumeLayout.setVisibility(View.INVISIBLE);
				gestureBrightnessLayout.setVisibility(View.INVISIBLE);
				gestureProgressLayout.setVisibility(View.VISIBLE);
				if (Math.abs(distanceX) > Math.abs(distanceY)) {// 横向的距离大于竖向的距离
					// distanceX is the previous x minus the current x, so a positive value is a
					// leftward move; each scroll event past the 2 dip step jumps back 3 s.
					if (distanceX >= ScreenDensityUtil.dip2px(FullScreenVideoActivity.this, STEP_PROGRESS)) {// 快退，用步长控制改变速度，可微调
						gesture_iv_progress.setImageResource(R.drawable.player_backward);
						// Positions of 3000 ms or less go to the start.
						if (playerCurrentPosition > 3 * 1000) {// 避免为负
							playerCurrentPosition -= 3 * 1000;// scroll方法执行一次快退3秒
						} else {
							playerCurrentPosition = 0;
						}
					} else if (distanceX <= -ScreenDensityUtil.dip2px(FullScreenVideoActivity.this, STEP_PROGRESS)) {// 快进
						gesture_iv_progress.setImageResource(R.drawable.player_forward);
						// Below duration minus 16 s, the position moves forward 3 s. Otherwise it
						// is set to duration minus 10 s, e.g. with a duration of 600000, 588000
						// becomes 590000; a position already past that, or a clip under 10 s, stays.
						if (playerCurrentPosition < playerDuration - 16 * 1000) {// 避免超过总时长
							playerCurrentPosition += 3 * 1000;// scroll执行一次快进3秒
						} else {
							playerCurrentPosition = Math.max(playerCurrentPosition, playerDuration - 10 * 1000);// 避免超过总时长
						}
					}
				}
				// Shows the new position over the duration as text and then seeks the player
				// there.
				gesture_tv_progress.setText(convertLongTimeToStr(playerCurrentPosition) + "/" + convertLongTimeToStr(playerDuration));
				videoView.seekTo(playerCurrentPosition);
			} else if (GESTURE_FLAG == GESTURE_MODIFY_VOLUME) {
				gestureVolumeLayout.setVisibility(View.VISIBLE);
				gestureBrightnessLayout.setVisibility(View.INVISIBLE);
				gestureProgressLayout.setVisibility(View.INVISIBLE);
				// Distance is measured from the drag's starting event, so the volume is always
				// oldVolume plus a share of the maximum, e.g. a 640 px upward drag on a 1920 px
				// screen with maximum 15 and start 4 gives 9.
				float distance = e1.getY() - e2.getY();
				float percent = distance / windowHeight;
				int currentVolume = (int) (maxVolume * percent + oldVolume);
				if (currentVolume > maxVolume) {
					currentVolume = maxVolume;
				} else if (currentVolume < 0) {
					currentVolume = 0;
				}
				mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
				if (currentVolume == 0) {
					gesture_iv_volume.setImageResource(R.drawable.player_silence);
				} else {
					gesture_iv_volume.setImageResource(R.drawable.player_volume);
				}
				// Integer percentage of the maximum, e.g. 9 * 100 / 15 gives 60%.
				gesture_tv_volume.setText(currentVolume * 100 / maxVolume + "%");
			} else if (GESTURE_FLAG == GESTURE_MODIFY_BRIGHTNESS) {
				gestureVolumeLayout.setVisibility(View.INVISIBLE);
				gestureBrightnessLayout.setVisibility(View.VISIBLE);
				gestureProgressLayout.setVisibility(View.INVISIBLE);
				float distance = e1.getY() - e2.getY();
				float percent = distance / windowHeight;
				// Brightness moves by the dragged fraction of the height from the starting value,
				// kept in the range 0.01 to 1.0, e.g. 0.5 plus a quarter-height upward drag gives
				// 0.75, shown as 75%.
				float currentBrightness = percent + oldBrightness;
				if (currentBrightness > 1.0f) {
					currentBrightness = 1.0f;
				} else if (currentBrightness < 0.01f) {
					currentBrightness = 0.01f;
				}
				WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
				layoutParams.screenBrightness = currentBrightness;

				getWindow().setAttributes(layoutParams);
				gesture_tv_brightness.setText((int) (currentBrightness * 100) + "%");
			}

			// Later scrolls in the same drag keep the mode chosen above.
			firstScroll = false;// 第一次scroll执行完成，修改标志
			return true;
		}

		private final AudioManager mAudioManager;
		/** 最大声音 */
		private final int maxVolume;
		/** 当前声音 */
		private int oldVolume;
		/** 当前亮度 */
		private float oldBrightness;
		/** 当前滑动的y */
		private float oldY = -1;
		/** 当前的播放位置 */
		private long playerCurrentPosition;

		private final static int GESTURE_MODIFY_PROGRESS = 1; // 触屏横向滑动：修改进度
		private final static int GESTURE_MODIFY_VOLUME = 2; // 触屏右边滑动：调节音量
		private final static int GESTURE_MODIFY_BRIGHTNESS = 3; // 触屏左边滑动：调节亮度
		private final static float STEP_PROGRESS = 2f;// 设定滑动进度的步长
		private final static float STEP_BRIGHTNESS = 2f;
		private final static float STEP_VOLUME = 2f;
		private int GESTURE_FLAG = 0;

		/**
		 * Screen size read once when the listener is built; the side split and the volume and
		 * brightness scaling use it.
		 */
		private int windowWidth = -1;
		private int windowHeight = -1;

		/**
		 * Built in initViews, after the window exists, because it reads the audio service and
		 * default display.
		 */
		public GestureListener() {
			mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

			Display disp = getWindowManager().getDefaultDisplay();
			windowWidth = disp.getWidth();
			windowHeight = disp.getHeight();
		}

		/**
		 * Formats milliseconds as mm:ss, or hh:mm:ss once an hour is reached, e.g. 3725000 gives
		 * 01:02:05 and 65000 gives 01:05.
		 */
		private String convertLongTimeToStr(long time) {
			int MSECS_PER_SEC = 1000;
			int SECS_PER_MIN = 60;
			int MINS_PER_HOUR = 60;
			int MSECS_PER_HOUR = MSECS_PER_SEC * SECS_PER_MIN * MINS_PER_HOUR;
			int MSECS_PER_MIN = MSECS_PER_SEC * SECS_PER_MIN;
			long hour = (time) / MSECS_PER_HOUR;
			long minute = (time - hour * MSECS_PER_HOUR) / MSECS_PER_MIN;
			long second = (time - hour * MSECS_PER_HOUR - minute * MSECS_PER_MIN) / MSECS_PER_SEC;
			String strHour = hour < 10 ? "0" + hour : "" + hour;// 时
			String strMinute = minute < 10 ? "0" + minute : "" + minute;// 分
			String strSecond = second < 10 ? "0" + second : "" + second;// 秒
			return hour > 0 ? strHour + ":" + strMinute + ":" + strSecond : strMinute + ":" + strSecond;
		}
	}

	/**
	 * Events go to the gesture detector first; endGesture runs only for an ACTION_UP that the
	 * detector did not consume.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = false;
		if (gestureDetector.onTouchEvent(event)) {
			result = true;
		} else {
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_UP:
				endGesture();
				break;
			}
			result = super.onTouchEvent(event);
		}

		return result;
	}

	/**
	 * Removing pending messages first means only the latest finger lift schedules the hide, and
	 * resetting firstScroll lets the next drag choose a new mode.
	 */
	private void endGesture() {
		handler.removeMessages(0);
		handler.sendEmptyMessageDelayed(0, 500);
		firstScroll = true;
	}
}
