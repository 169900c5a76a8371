/*
 * Sets up process-wide state when the application starts. onCreate stores the singleton and
 * initialises the helpers and the push and feedback libraries. It registers with EventBus so
 * ShowToastEvent posts are shown through one reused Toast, and finally writes a cookie into the
 * WebView cookie store. Activities register themselves in a list so that exit() can finish all of
 * them. getAppId builds a device identifier from ANDROID_ID.
 */
package com.valdelio.ebooksystem_jiaoshizige.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.provider.Settings;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Toast;

import com.valdelio.ebooksystem_jiaoshizige.eventbusEvent.ShowToastEvent;
import com.valdelio.ebooksystem_jiaoshizige.feedback.CustomFeedbackActivity;
import com.valdelio.ebooksystem_jiaoshizige.knowledge.data.local.KnowledgeManager;
import com.valdelio.ebooksystem_jiaoshizige.statistics.StatisticsManager;
import com.valdelio.ebooksystem_jiaoshizige.utils.DeviceUtil;
import com.valdelio.ebooksystem_jiaoshizige.utils.WebUtil;
import com.valdelio.ebooksystem_jiaoshizige.xinge.XinGeUtil;
import com.umeng.fb.push.FeedbackPush;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.entity.UMessage;

import de.greenrobot.event.EventBus;

import java.util.LinkedList;
import java.util.List;

public class App extends Application {
    public final static String TAG = App.class.getSimpleName();
    /**
     * Assigned only in onCreate, so getInstance returns null to any caller that runs before the
     * framework creates the application.
     */
    private static App instance = null;
    /**
     * Kept in registration order; addActivity skips an activity that is already present, so each
     * activity is finished at most once by exit().
     */
    private List<Activity> activities = new LinkedList<Activity>();
    private PushAgent pushAgent = null;
    /**
     * Static and created on the first event, then reused, so a new message replaces the text shown
     * instead of queuing another toast.
     */
    private static Toast toast = null;

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        //necessary. add application
        instance = this;

        DeviceUtil.init(this);
        // WebUtil receives its context here, before updateCookie at the end of onCreate calls into
        // WebUtil.
        WebUtil.setContext(this);
        KnowledgeManager.startHouseKeeping(this);
        XinGeUtil.registerXG(this);
        setupUmengPush();
        StatisticsManager.sendStatisticsForAppStart();

        //Eventbus register this for showing toast
        EventBus.getDefault().register(this);

        updateCookie();
    }

    private void updateCookie() {
        try {
            CookieSyncManager cookieSyncManager;
            CookieManager cookieManager;
            // CookieSyncManager.getInstance (used for the final sync) only works after
            // createInstance has been called, so this must come first.
            cookieSyncManager = CookieSyncManager.createInstance(getApplicationContext());
            cookieSyncManager.startSync();
            cookieManager = CookieManager.getInstance();
            String domain = "learnsite.example";
            String url = "http://www.learnsite.example/index.php?c=discovery_ctrl&m=index";
            String tag1Str = WebUtil.cookieStrForZaxueTag1();
            // With no value, nothing is written and only the sync runs. For a value "a=b" the
            // cookie becomes "a=b; domain=learnsite.example".
            if (tag1Str != null && tag1Str.length() > 0) {
                String cookie = tag1Str + "; domain=" + domain;
                cookieManager.setCookie(url, cookie);
            }
            CookieSyncManager.getInstance().sync();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setupUmengPush() {
        // A feedback push opens CustomFeedbackActivity.
        FeedbackPush.getInstance(this).init(CustomFeedbackActivity.class, false);

        pushAgent = PushAgent.getInstance(this);
        pushAgent.setNotificationClickHandler(notificationClickHandler);
    }

    /**
     * A notification click only logs in launchApp, opens the feedback screen in openActivity, and
     * shows the message's custom field as a long toast in dealWithCustomAction.
     */
    UmengNotificationClickHandler notificationClickHandler = new UmengNotificationClickHandler() {
        @Override
        public void launchApp(Context context, UMessage msg) {
            Log.d(TAG, "[App::launchApp()] ...");
        }

        @Override
        public void openActivity(Context context, UMessage msg) {
            Log.d(TAG, "[App::openActivity()] ...");

            // 默认点击跳转feedback main fragment
            Intent intentToLaunch = new Intent(context, CustomFeedbackActivity.class);
            // The push service hands over a context that is not an activity.
            intentToLaunch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intentToLaunch);
        }

        @Override
        public void dealWithCustomAction(Context context, UMessage msg) {
            Toast.makeText(context, msg.custom, Toast.LENGTH_LONG).show();
        }
    };

    public void addActivity(Activity activity) {
        // contains is a linear scan, which stays cheap for the few activities alive at once.
        if (!activities.contains(activity)) {
            activities.add(activity);
        }
    }

    public void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    /**
     * pushLearnRecord runs before the activities are finished; the list itself is not cleared
     * here.
     */
    public void exit() {
        pushLearnRecord();
        for (Activity activity : activities) {
            activity.finish();
        }
    }

    public boolean pushLearnRecord() {
        return true;
    }

    //get global app id
    public String getAppId() {
        return getAppId(this);
    }

    /**
     * Examples: ANDROID_ID "abc123" gives "mobile_android_abc123", a null ANDROID_ID gives
     * "mobile_android_", and a value that already starts with the prefix is returned unchanged.
     */
    public static String getAppId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId == null)
            androidId = "";
        String deviceIdPrefix = "mobile_android_";
        if (androidId != null && !androidId.startsWith(deviceIdPrefix)) {
            androidId = deviceIdPrefix + androidId;
        }
        return androidId;
    }

    @Override
    public void onTerminate() {
        //取消注册
        EventBus.getDefault().unregister(this);
        Log.d("jess", "app onTerminate");
    }

    public void exitApp() {
        // Ends the process at once without finishing activities; exit() is the path that finishes
        // them.
        System.exit(0);
    }

    public static boolean isApkDebugable(Context context) {
        try {
            // Any exception while reading the flags yields false.
            ApplicationInfo info = context.getApplicationInfo();
            return (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Exception e) {

        }
        return false;
    }


    /**
     * EventBus picks this method by its name and calls it on the main thread, where Toast calls
     * must run.
     */
    @SuppressWarnings("unused")
    public void onEventMainThread(ShowToastEvent event) {

        //优化频繁点击造成的问题
        if (toast==null) {
            toast = Toast.makeText(getInstance(), "", Toast.LENGTH_LONG);
        }
        // The text shown is whatever the event's toString returns.
        toast.setText(event.toString());
        toast.show();
    }
}
