/*
 * Hosts the app's main screen: a bottom tab bar that swaps three tab fragments (home, Q&A and
 * personal centre) in R.id.content by showing and hiding them. onCreate reads intent extras, drops
 * fragments restored by the system, binds the tab views and starts feedback sync, push
 * registration and the channel report. Each onResume then picks the tab to show, recolours the tab
 * bar from the stored day/night preference, registers the render-mode receiver that onPause
 * unregisters, handles XinGe notification clicks and launches the splash the first time. The app
 * update check runs on a later resume, once the splash flag is already set. The tab fragments
 * report back through insideHandler, whose messages switch tabs, toggle back/menu key handling or
 * open other activities.
 */
package com.valdelio.ebooksystem_jiaoshizige.main.ui;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valdelio.ebooksystem_jiaoshizige.R;
import com.valdelio.ebooksystem_jiaoshizige.app.App;
import com.valdelio.ebooksystem_jiaoshizige.channel.ChannelLogTask;
import com.valdelio.ebooksystem_jiaoshizige.common.Def;
import com.valdelio.ebooksystem_jiaoshizige.common.StudyDef;
import com.valdelio.ebooksystem_jiaoshizige.common.ui.CommonWebPageActivity;
import com.valdelio.ebooksystem_jiaoshizige.feedback.CustomFeedbackActivity;
import com.valdelio.ebooksystem_jiaoshizige.feedback.FeedbackHelper;
import com.valdelio.ebooksystem_jiaoshizige.knowledge.data.local.KnowledgeManager;
import com.valdelio.ebooksystem_jiaoshizige.knowledge.data.local.KnowledgeMeta;
import com.valdelio.ebooksystem_jiaoshizige.knowledge.data.local.KnowledgeMetaManager;
import com.valdelio.ebooksystem_jiaoshizige.main.channels.HomeChannelFragment;
import com.valdelio.ebooksystem_jiaoshizige.main.channels.PersonalCenterActivity;
import com.valdelio.ebooksystem_jiaoshizige.main.channels.PersonalCenterFragment;
import com.valdelio.ebooksystem_jiaoshizige.main.channels.qa.QAChannelFragment;
import com.valdelio.ebooksystem_jiaoshizige.main.channels.qa.QAManager;
import com.valdelio.ebooksystem_jiaoshizige.qrcode.scan.ui.QRCodeScanActivity;
import com.valdelio.ebooksystem_jiaoshizige.splash.SplashActivity;
import com.valdelio.ebooksystem_jiaoshizige.statistics.StatisticsManager;
import com.valdelio.ebooksystem_jiaoshizige.studytype.SelectStudyTypeActivity;
import com.valdelio.ebooksystem_jiaoshizige.update.app.UpdateAgent;
import com.valdelio.ebooksystem_jiaoshizige.userguide.UserGuideActivity;
import com.valdelio.ebooksystem_jiaoshizige.utils.DeviceUtil;
import com.valdelio.ebooksystem_jiaoshizige.xinge.XinGeUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tencent.android.tpush.XGPushClickedResult;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.SyncListener;
import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.Reply;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.IUmengUnregisterCallback;
import com.umeng.message.PushAgent;
import com.umeng.update.UmengDialogButtonListener;
import com.umeng.update.UmengDownloadListener;
import com.umeng.update.UmengUpdateAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 新版本主界面
 */
public class MainTabActivity extends FragmentActivity implements View.OnClickListener {

	private static final String TAG = MainTabActivity.class.getSimpleName();
	
	/**
	 * Page name given to MobclickAgent.onPageStart in onResume and onPageEnd in onPause, so each
	 * resume/pause pair is recorded under the same name.
	 */
	private static final String TAG_CH = "咋学首页";
	
	/**
	 * Static, so it is shared by every instance in the process; once true, shouldShowUserGuide
	 * returns false without reading preferences.
	 */
	private static boolean userGuideShowed = false;

	// Separator对应的颜色
	private int separatorColorDay = Color.parseColor("#d1d1d1");
	/**
	 * updateViewAccordingToRenderMode picks between the day and night values for the separator and
	 * the tab bar.
	 */
	private int separatorColorNight = Color.parseColor("#2a303e");

	// TabBar的背景色
	private int tabBarColorDay = Color.parseColor("#f7f5f5");
	private int tabBarColorNight = Color.parseColor("#373e4f");

	// TabBar图标下方的文字对应的颜色
	private int normalTextColor = Color.parseColor("#82858b");
	/**
	 * clearSelection puts every tab label back to normalTextColor, and setTabSelection then gives
	 * the chosen tab selectedTextColor.
	 */
	private int selectedTextColor = Color.parseColor("#fe710c");

	/**
	 * Only broadcasts with exactly this action make the receiver recolour the tab bar; any other
	 * action is ignored.
	 */
	public static final String broadcastActionForRenderMode = "com.valdelio.ebooksystem_jiaoshizige.rendermode";
	
	// Activity的退出模式
	enum ExitMode {
		/**
		 * onKeyDown uses this to decide what an unhandled back key does: send the task to the
		 * background or ask before exiting.
		 */
		EXIT_TO_BACKGROUND, EXIT_TO_QUIT
	}

	/**
	 * These indices are stored in lastTabIndex and tabIndexFromIntent, and they are the cases in
	 * setTabSelection, hideFragments and triggerBackEvent; the "tab_index" intent extra uses the
	 * same numbering.
	 */
	private static final int TAB_INDEX_HOME = 0;
	private static final int TAB_INDEX_QA = 1;
	private static final int TAB_INDEX_LOCAL_STUFFS = 2;

	private ExitMode exitMode = ExitMode.EXIT_TO_BACKGROUND;

	/**
	 * Set by initViews; while both are still null, updateViewAccordingToRenderMode returns without
	 * doing anything.
	 */
	private LinearLayout separatorAboveTabBar = null; // TabBar上面的separator
	private LinearLayout tabBarLayout = null; // TabBar

	private View homeLayout = null; // 首页
	private ImageView homeImageView = null;
	private TextView homeTextView = null;
	/**
	 * Each tab fragment is created on its first selection, then reused by hiding and showing it
	 * instead of being replaced.
	 */
	private HomeChannelFragment homeFragment = null;

	private View qaLayout = null; // 问答
	private ImageView qaImageView = null;
	private TextView qaTextView = null;
	private QAChannelFragment qaFragment = null;

	private View localStuffsLayout = null; // 我的
	private ImageView localStuffsImageView = null;
	private TextView localStuffsTextView = null;
	private PersonalCenterFragment localStuffsFragment = null;

	private FragmentManager fragmentManager = null;

	/**
	 * -1 means no tab has been selected yet, so hideFragments has nothing to hide and onResume
	 * falls back to the home tab.
	 */
	private int lastTabIndex = -1;
	/**
	 * Filled by loadData from the "tab_index" extra and used only once: onResume applies it and
	 * resets it to -1.
	 */
	private int tabIndexFromIntent = -1;

	/**
	 * When true, the back key goes to the current tab fragment instead of leaving the screen; set
	 * from the intent extra or by handler messages 1000 and 1001.
	 */
	private boolean shouldDisableBackKey = false;
	/**
	 * When true, onKeyDown consumes the menu key instead of passing it to the superclass; only
	 * message 1001 sets it.
	 */
	private boolean shouldDisableMenuKey = false;

	/**
	 * Set in a finally block in checkAppUpdate, so the check runs at most once per activity
	 * instance, even if it throws.
	 */
	private boolean appUpdateChecked = false;

	/**
	 * Set when the splash is launched or when a push click has already opened a page; onResume
	 * checks it before the update check.
	 */
	private boolean splashShowed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//必须放在setContentView之前，否则会报错
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 界面还没加载之前，先处理下数据问题
		loadData();
		// 设置layout文件
		setContentView(R.layout.main_tab_activity);
		fragmentManager = getSupportFragmentManager();
		fragmentManager.addOnBackStackChangedListener(getListener());
		// After a recreation the restored tab pages are dropped; setTabSelection adds the tabs anew.
		if (savedInstanceState != null && fragmentManager.getFragments() != null) {
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			for (Fragment fragment : fragmentManager.getFragments()) {
				if (fragment != null) {
					transaction.remove(fragment);
				}
			}
			// commitNow removes the restored fragments synchronously. After a recreation the
			// fragment fields are null, so setTabSelection adds new instances, and without this
			// removal the old ones would stay stacked in R.id.content under them.
			transaction.commitNow();
		}

		try {
			// Wrapped in its own try block so a failure here cannot stop the rest of onCreate.
			enableWebviewDebug();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// 界面加载完，做一下界面初始化工作
		initViews();

		// This runs after loadData and initViews, and before the feedback and push setup.
		clearDataUpdateStatusIfNecessary();

		// umeng反馈
		setupUmengFeedback();

		// 友盟推送
		setupUmengPush();

		// 渠道注册与激活上报	
		sendChannelLog();
	}

	/**
	 * Each field is overwritten only when its key is present, so an extra missing from a later
	 * intent (see onNewIntent) keeps the earlier value. Any exception is printed and ignored.
	 */
	private void loadData() {
		try {
			Intent intent = getIntent();
			if (intent != null) {
				Bundle bundle = intent.getExtras();
				if (bundle != null) {
					String key = "disable_back_key";
					if (bundle.containsKey(key)) {
						shouldDisableBackKey = bundle.getBoolean(key, false);
					}
					key = "tab_index";
					if (bundle.containsKey(key)) {
						tabIndexFromIntent = bundle.getInt(key, -1);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Registers this activity with App (onDestroy removes it again) and starts ChannelLogTask only
	 * while DeviceUtil.hasChannelLoged reports no earlier report.
	 */
	private void sendChannelLog() {
		try {
			App app = (App) getApplication();
			if (app != null) {
				app.addActivity(this);
			}
			/*--渠道注册与激活上报  [[*/
			// 如果没日志激活日志，则需要报一次
			if (!DeviceUtil.hasChannelLoged(app)) {
				ChannelLogTask channelLogTask = new ChannelLogTask(this);
				channelLogTask.execute();
			}
			/*--渠道注册与激活上报  ]]*/
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Acts only when shouldShowUserGuide is true, that is, when the guide has not yet been
	 * recorded for the current version. The reset is posted to a handler on this thread, so it
	 * runs after onCreate returns instead of inside it.
	 */
	private void clearDataUpdateStatusIfNecessary() {
		if (shouldShowUserGuide()) {
			Handler h = new Handler();
			h.post(new Runnable() {
				public void run() {
					KnowledgeManager.resetDataUpdateStatus(MainTabActivity.this);
				}
			});
		}

	}

	@SuppressLint("NewApi")
	private void enableWebviewDebug() {
		// WebView.setWebContentsDebuggingEnabled exists only from API 19, and it is turned on here
		// only for debuggable builds.
		if (App.isApkDebugable(this) && Build.VERSION.SDK_INT >= 19) {
			WebView.setWebContentsDebuggingEnabled(true);
		}
	}

	private FragmentManager.OnBackStackChangedListener getListener() {
		return new FragmentManager.OnBackStackChangedListener() {
			public void onBackStackChanged() {
				getSupportFragmentManager();
			}
		};
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the registerReceiver call in onResume; the receiver must be registered again
		// on every resume.
		unregisterReceiver(broadcastReceiverForRenderMode);
		
		try {
			XinGeUtil.onAcitivtyStop(this);	
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		MobclickAgent.onPageEnd(TAG_CH);
		MobclickAgent.onPause(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			// Returns to the last selected tab, and starts on the home tab on the first resume.
			int tabIndex = (lastTabIndex >= 0) ? lastTabIndex : TAB_INDEX_HOME;
			Log.d(TAG, "[onResume()] ..., tabIndex: " + tabIndex);
			
			// An unknown study type is replaced with the postgraduate type before the current type
			// is read below, so getCurStudyType returns a concrete type here.
			if (shouldSelectStudyType()) {
				KnowledgeManager.setCurStudyType(this, StudyDef.StudyType.STUDY_TYPE_POSTGRADUATE);
			}
			
			if (lastTabIndex == -1) {
				StudyDef.StudyType studyType = KnowledgeManager.getCurStudyType(this);
				List<KnowledgeMeta> lkm = KnowledgeMetaManager.getLocalMetas(this, studyType.studyTypeValue());
				if (lkm == null || lkm.size() <= 0) {
					tabIndex = TAB_INDEX_HOME;
				}
			}
			
			// An index from the intent wins over the remembered tab, but only for this resume. For
			// example, "tab_index" = 1 selects Q&A now, and because lastTabIndex becomes 1, later
			// resumes also stay on Q&A until the user switches.
			if (tabIndexFromIntent >= 0) {
				tabIndex = tabIndexFromIntent;
				tabIndexFromIntent = -1;
			}
			// Called on every resume, even when the tab does not change, so the visible fragment's
			// page-show event fires again each time.
			setTabSelection(tabIndex);
			
			updateViewAccordingToRenderMode();
			registerReceiver();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Runs on its own thread and sends at most once per 24 hours.
		sendStatistics();

		boolean showedUrlFromXinge = false;
		try {
			XGPushClickedResult clickedResult = XinGeUtil.onAcitivtyStart(this);
			showedUrlFromXinge = processNotificationFromXinGe(clickedResult);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// On the first resume splashShowed is still false, so the update check waits for a later
		// resume.
		if (splashShowed && !appUpdateChecked) {
			checkAppUpdate();
		}

		// When a push click has already opened a page, the splash is marked as shown so it is
		// never launched over that page.
		if (showedUrlFromXinge) {
			splashShowed = true;
		}

		if (!showedUrlFromXinge) {
			showSplash();
		}

		MobclickAgent.onPageStart(TAG_CH);
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes getIntent, and therefore loadData, see the new extras; a new tab index
		// takes effect in the onResume that follows.
		setIntent(intent);
		loadData();
	}

	private PushAgent umengPushAgent = null;

	private void setupUmengPush() {
		// 开启推送并设置注册的回调处理
		umengPushAgent = PushAgent.getInstance(this);
		// The registration callback resyncs the feedback conversation once push registration
		// completes.
		umengPushAgent.onAppStart();
		umengPushAgent.enable(umengRegisterCallback);
	}

	private FeedbackAgent feedbackAgent = null;

	private Conversation conversation = null;

	/**
	 * Builds a status bar notification when the developer replies to feedback. A single reply
	 * shows its own text, and several show a count, for example 3 replies give "收到3条回复". Tapping
	 * it opens CustomFeedbackActivity.
	 */
	private SyncListener syncListener = new SyncListener() {
		@Override
		public void onSendUserReply(List<Reply> replyList) {

		}

		@Override
		public void onReceiveDevReply(List<Reply> replyList) {
			if (replyList != null && replyList.size() > 0) {
				String contentStr = "";
				if (replyList.size() == 1) {
					contentStr = replyList.get(0).content;
				} else {
					contentStr = "收到" + replyList.size() + "条回复";
				}

				try {
					final Context ctx = MainTabActivity.this;
					NotificationManager notificationManager = (NotificationManager) ctx
							.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
					CharSequence tickerText = "您的反馈有了新的回复";
					CharSequence contentText = contentStr;

					Intent intent = new Intent(ctx, CustomFeedbackActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

					// The request code comes from the uptime clock, so successive notifications
					// get different PendingIntent request codes.
					int requestCode = (int) SystemClock.uptimeMillis();
					PendingIntent pendingIntent = PendingIntent.getActivity(ctx, requestCode, // requestCode
							intent, PendingIntent.FLAG_UPDATE_CURRENT);

					final String packageName = ctx.getPackageName();
					// Uses the application's own icon as the small icon; a lookup failure is
					// caught below and no notification is posted.
					int iconId = ctx.getPackageManager().getPackageInfo(packageName, 0).applicationInfo.icon;
					Notification notification = new NotificationCompat.Builder(MainTabActivity.this).setSmallIcon(iconId)
							.setContentTitle(tickerText).setTicker(tickerText).setContentText(contentText)
							.setAutoCancel(true).setContentIntent(pendingIntent).build();
					// A fixed id of 0 means a newer reply notification replaces the earlier one
					// instead of adding another.
					int notificationId = 0;
					notificationManager.notify(notificationId, notification);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};

	private void setupUmengFeedback() {
		feedbackAgent = new FeedbackAgent(this);

		feedbackAgent.openFeedbackPush();

		PushAgent mPushAgent = PushAgent.getInstance(this);
		mPushAgent.enable();

		// conversation is set here, and onCreate calls this before setupUmengPush, so the
		// registration callback finds a conversation to sync.
		conversation = feedbackAgent.getDefaultConversation();
		conversation.sync(syncListener);
		FeedbackHelper.updateContact(this, null);
	}

	private void checkAppUpdate() {
		try {
			// DeviceUtil.canUseSamaUpdate chooses between the app's own UpdateAgent and
			// UmengUpdateAgent; only the Umeng path has listeners that report upgrade statistics.
			boolean useSamaUpdate = DeviceUtil.canUseSamaUpdate(this);
			if (useSamaUpdate) {
				UpdateAgent.setUpdateAutoPopup(true);
				UpdateAgent.update(this);
				UpdateAgent.trigger = Def.Statistics.AppUpgradeTrigger.MAIN_TAB;
			} else {
				UmengUpdateAgent.setUpdateOnlyWifi(false);
				UmengUpdateAgent.setDeltaUpdate(false);
				UmengUpdateAgent.setDialogListener(new UmengDialogButtonListener() {
					@Override
					public void onClick(int status) {
						// Dialog status 6 is reported as LATER and 7 as IGNORE; any other status
						// sends nothing.
						switch (status) {
						case 6:
							StatisticsManager.sendStatisticsForAppUpgrade(Def.Statistics.AppUpgradeTrigger.MAIN_TAB,
									Def.Statistics.AppUpgradeMethod.UMENG, Def.Statistics.AppUpgradeState.LATER, "");
							break;
						case 7:
							StatisticsManager.sendStatisticsForAppUpgrade(Def.Statistics.AppUpgradeTrigger.MAIN_TAB,
									Def.Statistics.AppUpgradeMethod.UMENG, Def.Statistics.AppUpgradeState.IGNORE, "");
							break;
						default:
							break;
						}
					}
				});
				UmengUpdateAgent.setDownloadListener(new UmengDownloadListener() {
					@Override
					public void OnDownloadStart() {
						StatisticsManager.sendStatisticsForAppUpgrade(Def.Statistics.AppUpgradeTrigger.MAIN_TAB,
								Def.Statistics.AppUpgradeMethod.UMENG, Def.Statistics.AppUpgradeState.START, "");
					}

					@Override
					public void OnDownloadUpdate(int percent) {
					}

					@Override
					public void OnDownloadEnd(int status, String info) {
						// Download status 1 is reported as SUCC and 0 as FAIL; any other status
						// sends nothing.
						if (status == 1) {
							StatisticsManager.sendStatisticsForAppUpgrade(Def.Statistics.AppUpgradeTrigger.MAIN_TAB,
									Def.Statistics.AppUpgradeMethod.UMENG, Def.Statistics.AppUpgradeState.SUCC, "");
						} else if (status == 0) {
							StatisticsManager
							.sendStatisticsForAppUpgrade(Def.Statistics.AppUpgradeTrigger.MAIN_TAB,
									Def.Statistics.AppUpgradeMethod.UMENG, Def.Statistics.AppUpgradeState.FAIL, "");
						}
					}
				});

				UmengUpdateAgent.update(this);
			}
		} finally {
			appUpdateChecked = true;
		}
	}

	public IUmengRegisterCallback umengRegisterCallback = new IUmengRegisterCallback() {
		@Override
		public void onRegistered(String registrationId) {
			// umengHandler is created with the activity on the main thread, so the resync runs
			// there whichever thread calls onRegistered.
			umengHandler.post(new Runnable() {
				@Override
				public void run() {
					if (conversation != null) {
						conversation.sync(syncListener);
					}
				}
			});
		}
	};

	public IUmengUnregisterCallback umengUnregisterCallback = new IUmengUnregisterCallback() {
		@Override
		public void onUnregistered(String registrationId) {
			umengHandler.post(new Runnable() {
				@Override
				public void run() {
					if (conversation != null) {
						conversation.sync(syncListener);
					}
				}
			});

		}
	};

	public Handler umengHandler = new Handler();

	/**
	 * 在初始化的时候，设置界面的监听器
	 */
	private void initViews() {
		// Must run after setContentView, because the lookups below return null before the layout
		// is set.
		separatorAboveTabBar = (LinearLayout) findViewById(R.id.separator_above_tab_bar);
		tabBarLayout = (LinearLayout) findViewById(R.id.tabbar_layout);

		homeLayout = findViewById(R.id.home_layout);
		homeImageView = (ImageView) findViewById(R.id.home_image_view);
		homeTextView = (TextView) findViewById(R.id.home_text_view);

		qaLayout = findViewById(R.id.qa_layout);
		qaImageView = (ImageView) findViewById(R.id.qa_image_view);
		qaTextView = (TextView) findViewById(R.id.qa_text_view);

		localStuffsLayout = findViewById(R.id.local_books_layout);
		localStuffsImageView = (ImageView) findViewById(R.id.local_books_image_view);
		localStuffsTextView = (TextView) findViewById(R.id.local_books_text_view);

		homeLayout.setOnClickListener(this);
		qaLayout.setOnClickListener(this);
		localStuffsLayout.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Each of the three tab areas maps to its tab index; clicks from other views are ignored.
		switch (v.getId()) {
		case R.id.home_layout:
			setTabSelection(TAB_INDEX_HOME);
			break;
		case R.id.qa_layout:
			setTabSelection(TAB_INDEX_QA);
			break;
		case R.id.local_books_layout:
			setTabSelection(TAB_INDEX_LOCAL_STUFFS);
			break;
		default:
			break;
		}
	}

	/**
	 * Hides only the fragment of lastTabIndex, so it must run before setTabSelection updates that
	 * field. The personal centre tab is also told it was hidden, and when lastTabIndex is -1
	 * nothing happens.
	 */
	private void hideFragments(FragmentTransaction transaction) {
		switch (lastTabIndex) {
		case TAB_INDEX_HOME:
			if (homeFragment != null) {
				transaction.hide(homeFragment);
			}
			break;
		case TAB_INDEX_QA:
			if (qaFragment != null) {
				transaction.hide(qaFragment);
			}
			break;
		case TAB_INDEX_LOCAL_STUFFS:
			if (localStuffsFragment != null) {
				transaction.hide(localStuffsFragment);
				localStuffsFragment.triggerEventOfPageHide();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Negative indices are ignored. Otherwise the order is: reset all highlights, hide the old
	 * tab, record the new index, then highlight and add or show the new tab, all in one
	 * transaction. Selecting the tab that is already current hides and shows it again and fires
	 * its page-show event.
	 */
	private void setTabSelection(int index) {
		if (index >= 0) {
			clearSelection();
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			hideFragments(transaction);
			lastTabIndex = index;
			switch (index) {
			case TAB_INDEX_HOME:
				homeImageView.setImageResource(R.drawable.tab_home_selected);
				homeTextView.setTextColor(selectedTextColor);
				if (homeFragment == null) {
					homeFragment = new HomeChannelFragment();
					// setOutsideHandler gives the fragment insideHandler, which is how it sends
					// messages back to this activity.
					homeFragment.setOutsideHandler(insideHandler);
					transaction.add(R.id.content, homeFragment);
				} else {
					transaction.show(homeFragment);
				}
				homeFragment.triggerEventOfPageShow();
				break;
			case TAB_INDEX_QA:
				qaImageView.setImageResource(R.drawable.tab_qa_selected);
				qaTextView.setTextColor(selectedTextColor);
				if (qaFragment == null) {
					qaFragment = new QAChannelFragment();
					qaFragment.setOutsideHandler(insideHandler);
					transaction.add(R.id.content, qaFragment);
				} else {
					transaction.show(qaFragment);
				}
				qaFragment.triggerEventOfPageShow();
				break;
			case TAB_INDEX_LOCAL_STUFFS:
				localStuffsImageView.setImageResource(R.drawable.tab_local_books_selected);
				localStuffsTextView.setTextColor(selectedTextColor);
				if (localStuffsFragment == null) {
					localStuffsFragment = new PersonalCenterFragment();
					localStuffsFragment.setOutsideHandler(insideHandler);
					transaction.add(R.id.content, localStuffsFragment);
				} else {
					transaction.show(localStuffsFragment);
				}
				localStuffsFragment.triggerEventOfPageShow();
				break;
			default:
				break;
			}
			// commitAllowingStateLoss lets the tab switch go through even when it is requested
			// after the state has been saved, for example from a handler message, instead of
			// throwing.
			transaction.commitAllowingStateLoss(); // 替代transaction.commit()
		}
	}

	/**
	 * 清除掉所有的选中状态
	 */
	private void clearSelection() {
		homeImageView.setImageResource(R.drawable.tab_home_normal);
		homeTextView.setTextColor(normalTextColor);
		qaImageView.setImageResource(R.drawable.tab_qa_normal);
		qaTextView.setTextColor(normalTextColor);
		localStuffsImageView.setImageResource(R.drawable.tab_local_books_normal);
		localStuffsTextView.setTextColor(normalTextColor);
	}

	/**
	 * The preference key under which the "versionName-versionCode" string of the version that
	 * displayed the user guide is stored.
	 */
	final String FLAG_USER_GUIDE_DISPLAY = "user_guide_display_record";

	private boolean shouldSelectStudyType() {
		return KnowledgeManager.getCurStudyType(this) == StudyDef.StudyType.STUDY_TYPE_UNKNOWN;
	}

	private void selectStudyType() {
		// Reached through handler message 3007; it starts SelectStudyTypeActivity only while the
		// stored study type is still unknown.
		if (shouldSelectStudyType()) {
			Intent intent = new Intent(this, SelectStudyTypeActivity.class);
			startActivity(intent);
		}
	}

	private void gotoPersonalCenter() {
		Intent intent = new Intent(this, PersonalCenterActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.activity_enter_from_right_to_left,
				R.anim.activity_exit_from_right_to_left);
	}
	
	private void gotoQRCodeScan() {
		Intent intent = new Intent(this, QRCodeScanActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.activity_enter_from_right_to_left,
				R.anim.activity_exit_from_right_to_left);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Camera, album and crop results are passed to the Q&A fragment if it has been created;
		// the fragment decides what to do with them.
		if (resultCode == RESULT_OK) {
			// 拍照、相册选图、裁剪的结果交给问答页处理
			if (requestCode == QAManager.REQUEST_CODE_CAMERA ||
					requestCode == QAManager.REQUEST_CODE_ALBUM ||
					requestCode == QAManager.REQUEST_CODE_CROP) {
				if (qaFragment != null) {
					qaFragment.onPhotoOperationResult(requestCode, resultCode, data);
				}
			}
			
			super.onActivityResult(requestCode, resultCode, data);
		}			
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns true, consuming the key, for the back key and for a disabled menu key; every
		// other key goes to the superclass and returns its result.
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (shouldDisableBackKey) {
				triggerBackEvent();
			} else {
				if (exitMode == ExitMode.EXIT_TO_BACKGROUND) {
					moveTaskToBack(true);
				} else {
					confirmExit();
				}
			}
		} else if (keyCode != KeyEvent.KEYCODE_MENU || !shouldDisableMenuKey) {
			// 禁用menu键时直接消费掉该按键
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	private void triggerBackEvent() {
		// Forwards the back key to whichever fragment matches lastTabIndex; if that fragment was
		// never created, the key has no effect.
		switch (lastTabIndex) {
		case TAB_INDEX_HOME:
			if (homeFragment != null) {
				homeFragment.onBackKeyPressed();
			}
			break;
		case TAB_INDEX_QA:
			if (qaFragment != null) {
				qaFragment.onBackKeyPressed();
			}
			break;
		case TAB_INDEX_LOCAL_STUFFS:
			if (localStuffsFragment != null) {
				localStuffsFragment.onBackKeyPressed();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 退出确认对话框
	 */
	public void confirmExit() {
		AlertDialog.Builder ad = new AlertDialog.Builder(MainTabActivity.this);
		ad.setTitle("退出");
		ad.setMessage("确定要退出?");
		ad.setPositiveButton("是", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int i) {
				// The positive button kills the package's background processes, finishes this
				// activity and then ends the VM with System.exit(0).
				ActivityManager activityMgr = (ActivityManager) MainTabActivity.this
						.getSystemService(ACTIVITY_SERVICE);
				activityMgr.killBackgroundProcesses(getPackageName());
				MainTabActivity.this.finish();
				System.exit(0);
			}
		});
		ad.setNegativeButton("否", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int i) {
				return;
			}
		});
		ad.show();// 显示对话框
	}

	@Override
	public void onDestroy() {
		// tryDestroy is called only on fragments that were created, then the activity is removed
		// from the App list that sendChannelLog added it to.
		if (homeFragment != null) {
			homeFragment.tryDestroy();
		}
		if (qaFragment != null) {
			qaFragment.tryDestroy();
		}
		if (localStuffsFragment != null) {
			localStuffsFragment.tryDestroy();
		}
		((App) getApplication()).removeActivity(this);
		super.onDestroy();
	}

	/**
	 * 所有子Fragment通知到MainActivity的消息都在此方法中被处理
	 */
	private Handler insideHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
				case 1000: {
					Bundle messageData = msg.getData();
					// Message 1000 takes a boolean; if the key is missing, the current setting
					// stays.
					if (messageData != null && messageData.containsKey("disable_system_back_key")) {
						shouldDisableBackKey = messageData.getBoolean("disable_system_back_key", false);
					}
					break;
				}
				case 1001: {
					Bundle messageData = msg.getData();
					if (messageData != null) {
						String key = "back_key";
						if (messageData.containsKey(key)) {
							String value = messageData.getString(key);
							// The value is compared ignoring case: "DISABLE" sets the flag, while
							// "enable" or null clears it. A missing key leaves the flag unchanged,
							// and the menu key is handled the same way below.
							shouldDisableBackKey = value != null && value.equalsIgnoreCase("disable");
						}
						key = "menu_key";
						if (messageData.containsKey(key)) {
							String value = messageData.getString(key);
							shouldDisableMenuKey = value != null && value.equalsIgnoreCase("disable");
						}
					}
					break;
				}
				case 3001:
				case 3004: // the discovery page is the home tab
					setTabSelection(TAB_INDEX_HOME);
					break;
				case 3002:
					setTabSelection(TAB_INDEX_QA);
					break;
				case 3003:
					setTabSelection(TAB_INDEX_LOCAL_STUFFS);
					break;
				// 3005 and 3006 open the QR scanner and the personal centre with the right-to-left
				// slide animation.
				case 3005:
					gotoQRCodeScan();
					break;
				case 3006:
					gotoPersonalCenter();
					break;
				case 3007:
					selectStudyType();
					break;
				case 4000: {
					String urlStr = "url";
					Bundle messageData = msg.getData();
					if (messageData != null && messageData.containsKey(urlStr)) {
						String url = messageData.getString(urlStr);
						// A null or empty URL is ignored, so no empty web page is opened.
						if (url != null && url.length() > 0) {
							showUrlOnNewActivity(url);
						}
					}
					break;
				}
				default:
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	private BroadcastReceiver broadcastReceiverForRenderMode = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Only updates colours here; the receiver is registered only between onResume and
			// onPause.
			if (action != null && action.equals(broadcastActionForRenderMode)) {
				updateViewAccordingToRenderMode();
			}
		}
	};

	public void registerReceiver() {
		// Overloads Context.registerReceiver; the filter holds only the render-mode action.
		IntentFilter filter = new IntentFilter();
		filter.addAction(broadcastActionForRenderMode);
		registerReceiver(broadcastReceiverForRenderMode, filter);
	}

	public void updateViewAccordingToRenderMode() {
		// 先判断有没有加载过
		if (separatorAboveTabBar == null && tabBarLayout == null) {
			return;
		}

		SharedPreferences preferences = getSharedPreferences("user_preference", MODE_PRIVATE);
		int separatorColor = separatorColorDay;
		int tabBarColor = tabBarColorDay;

		String defaultPref = "day";
		// Only the exact string "night" selects the night colours; a missing preference or any
		// other value keeps the day colours.
		String curRenderModePref = preferences.getString("render-mode", defaultPref);
		if (null != curRenderModePref && curRenderModePref.equals("night")) {
			separatorColor = separatorColorNight;
			tabBarColor = tabBarColorNight;
		}

		if (separatorAboveTabBar != null) {
			separatorAboveTabBar.setBackgroundColor(separatorColor);
		}
		if (tabBarLayout != null) {
			tabBarLayout.setBackgroundColor(tabBarColor);
		}
	}

	private void sendStatistics() {
		// Throttles the main-tab statistic to once per 24 hours (86,400,000 ms). A stored value of
		// 0 (never sent) gives 0 + 86,400,000 < now, so it is sent; if it was sent 10 hours ago,
		// it is skipped. The timestamp is saved only after sendStatisticsForMainTabShow returns
		// without throwing.
		new Thread(new Runnable() {
			public void run() {
				try {
					//check,只有上次是激活到现在已经超过24小时之后才记录
					final String key = "last_activate_time_in_ms";
					SharedPreferences sharePreference = PreferenceManager
							.getDefaultSharedPreferences(MainTabActivity.this);
					long lastActivateTime = sharePreference.getLong(key, 0);
					boolean shouldSendStatistics = false;
					if (lastActivateTime + 1000 * 60 * 60 * 24 < System.currentTimeMillis()) {
						shouldSendStatistics = true;
					}
					if (shouldSendStatistics) {
						//每次只要能将这部分统计信息发送出去，就更新一下上次激活的时间
						StatisticsManager.sendStatisticsForMainTabShow();
						lastActivateTime = System.currentTimeMillis();
						SharedPreferences.Editor edit = sharePreference.edit();
						edit.putLong(key, lastActivateTime);
						edit.commit();
					}
				} catch (Exception e) {
					//don't care.
				}
			}
		}).start();
	}

	/**
	 * Returns true if any key in custom_content equals "url" ignoring case, and opens every such
	 * value, so {"Url": "..."} counts. It returns true even if the value is empty, which
	 * showUrlOnNewActivity then ignores, and the splash is still skipped. Any exception returns
	 * false.
	 */
	private boolean processNotificationFromXinGe(XGPushClickedResult clickedResult) {
		boolean result = false;
		if (clickedResult != null) {
			try {
				Map<String, String> notificationMap = XinGeUtil.parseXinGeNotification(this, clickedResult);
				if (notificationMap != null && notificationMap.size() >=0 ) {
					String messageId = notificationMap.get("message_id");
					String title = notificationMap.get("title");
					String content = notificationMap.get("content");
					String activityName = notificationMap.get("activity_ame");
					String customContent = notificationMap.get("custom_content");
					//gson解析custom_content
					if  (customContent != null && customContent.length() > 0) {
						Gson gson = new Gson();
						// Parses custom_content as a flat JSON object of string keys and values; a
						// parse error goes to the catch below.
						Map<String, String> customKVMap = gson.fromJson(
								customContent, new TypeToken<HashMap<String, String>>() {
								}.getType());
						if (customKVMap != null && customKVMap.size() > 0) {
							
							// 解析自定义KV对，可能有多个KV对；其中的每个URL都会被打开
							Set<String> keySet = customKVMap.keySet();
							if (keySet != null) {
								for (String key : keySet) {
									String value = customKVMap.get(key);
									if (key != null && key.equalsIgnoreCase("url")) {
										result = true;
										showUrlOnNewActivity(value);
									}
								}
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				result = false;
			}
		}
		return result;
	}

	/**
	 * Opens the URL in CommonWebPageActivity in portrait, without auto refresh and with the back
	 * key enabled, passing empty strings for the other page arguments; null or empty URLs are
	 * ignored.
	 */
	private void showUrlOnNewActivity(String url) {
		if (url != null && url.length() > 0) {
			Bundle bundle = new Bundle();
			bundle.putString("orientation", "portrait");
			bundle.putBoolean("auto_refresh", false);
			bundle.putBoolean("disable_back_key", false);

			bundle.putString("url", url);
			bundle.putString("data_id", "");
			bundle.putString("page_id", "");
			bundle.putString("get_args", "");
			bundle.putString("post_args", "");

			Intent intent = new Intent(this, CommonWebPageActivity.class);
			// NEW_TASK with MULTIPLE_TASK starts the page as a separate task, and
			// EXCLUDE_FROM_RECENTS keeps it out of the recent apps list.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
					| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	}

	/**
	 * Returns true unless the guide was shown in this process or the stored version string matches
	 * the current one ignoring case. For example, version "2.1" with code 15 gives "2.1-15", so a
	 * stored "2.1-14" or an empty string returns true.
	 */
	private boolean shouldShowUserGuide() {
		boolean result = true;
		if (userGuideShowed) {
			result = false;	
		} else {
			String curAppVersionName = DeviceUtil.getAppVersionName(this);
			int curAppVersionCode = DeviceUtil.getAppVersionCode(this);
			final String curAppVersionStr = curAppVersionName + "-" + curAppVersionCode;

			String appVersionWhichDisplayedUserGuide = PreferenceManager.getDefaultSharedPreferences(this).getString(
					FLAG_USER_GUIDE_DISPLAY, "");
			if ((appVersionWhichDisplayedUserGuide != null) && appVersionWhichDisplayedUserGuide.equalsIgnoreCase(curAppVersionStr)) {
				result = false;
			}
		}
		return result;
	}
	
	private void showSplash() {
		// The flag is set before the splash starts, so later resumes do not launch it again.
		if (!splashShowed) {
			splashShowed = true;
			Intent intent = new Intent(this, SplashActivity.class);
			startActivity(intent);	
		}
	}

	private void showUserGuideIfNecessary(boolean firstRun) {
		boolean shouldShowUserGuide = shouldShowUserGuide();
		
		// 先更新当前版本的显示标志，避免第二次打开App的时候再打开
		String curAppVersionName = DeviceUtil.getAppVersionName(this);
		int curAppVersionCode = DeviceUtil.getAppVersionCode(this);
		final String curAppVersionStr = curAppVersionName + "-" + curAppVersionCode;

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor edit = sp.edit();
		edit.putString(FLAG_USER_GUIDE_DISPLAY, curAppVersionStr);
		edit.commit();
  
		if (shouldShowUserGuide) {
			 userGuideShowed = true;
			Intent intent = new Intent(this, UserGuideActivity.class);
			startActivity(intent);
		}
	}

}
