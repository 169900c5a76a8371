/*
 * Shows the splash layout for about two seconds, then opens either the user guide, once per app
 * version, or the main tabs. onCreate sets up analytics and feedback, registers with the App's
 * activity list, starts channel logging when it has not yet happened, and schedules a delayed
 * message on the shared handler. The handler also accepts progress messages 1 to 3 that carry a
 * "msg" text, and message 3 triggers the same navigation. Whether the guide shows depends on a
 * per-process flag and on a name-code version string kept in the default SharedPreferences.
 */
package com.valdelio.ebooksystem_jiaoshizige.splash;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.valdelio.ebooksystem_jiaoshizige.R;
import com.valdelio.ebooksystem_jiaoshizige.app.App;
import com.valdelio.ebooksystem_jiaoshizige.channel.ChannelLogTask;
import com.valdelio.ebooksystem_jiaoshizige.knowledge.data.local.KnowledgeManager;
import com.valdelio.ebooksystem_jiaoshizige.main.ui.MainTabActivity;
import com.valdelio.ebooksystem_jiaoshizige.userguide.UserGuideActivity;
import com.valdelio.ebooksystem_jiaoshizige.utils.DeviceUtil;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;

/**
 * 初始启动界面
 */
public class SplashActivity extends Activity {

    private static final String TAG = SplashActivity.class.getSimpleName();
    
    /**
     * Static, so it lasts for the process rather than the activity: once the guide has opened,
     * later splashes in the same run skip it, because this flag is checked before the stored
     * record.
     */
    private static boolean userGuideShowed = false;

    /**
     * Kept outside the 1 to 3 progress range that the same switch handles.
     */
    private static final int MESSAGE_ID_FOR_GOTO_MAIN_PAGE = 9999;
    private TextView tipTextView = null;
    //友盟  启动页
    private static final String TAG_CH = "\u548b\u5b66\u542f\u52a8\u9875"; 

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_screen);
        // 设置为false以后，将通过调用友盟的SDK接口：onResume和onPause来统计Activity的打开和关闭时间。
        MobclickAgent.openActivityDurationTrack(false);
        MobclickAgent.updateOnlineConfig(this);
        FeedbackAgent agent = new FeedbackAgent(this);
        agent.sync();
        //获取全局Application
        App app = (App) getApplication();
        if(app != null) {
            app.addActivity(this);
        }
        // ChannelLogTask starts only while DeviceUtil reports the channel as not yet logged.
        if (!DeviceUtil.hasChannelLoged(app)) {
            ChannelLogTask task = new ChannelLogTask(this);
            task.execute();
        }
        tipTextView = (TextView)findViewById(R.id.init_progress_text);
        if (tipTextView != null) {
            tipTextView.setText("");
        }
        
        /*
         * 闪屏界面显示2秒钟后跳转，实际初始化工作并不在这里进行
         */
        handler.postDelayed(new Runnable() {
          @Override
          public void run() {
            // Goes through the same handler as progress message 3, so both paths reach one
            // navigation branch.
            handler.sendEmptyMessage(MESSAGE_ID_FOR_GOTO_MAIN_PAGE);
          }
        }, 2000);     
        /* 判断2秒钟的闪屏界面显示过程中，是否需要显示用户引导信息
         * 如果需要，则重置知识库数据更新状态
         */
        if (shouldShowUserGuide()) {
           
          // Posting defers the reset until after onCreate returns. It runs only when a guide is
          // due, so the first launch of a new version starts with a reset knowledge update status.
          new Handler().post(new Runnable() {
            @Override
            public void run() {
              // 重置知识库
              KnowledgeManager.resetDataUpdateStatus(SplashActivity.this);
            }
          });
        }
    }
    
    /* 处理启动提示信息与跳转消息 */
    private Handler handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                // Messages 1 to 3 show optional text from the "msg" bundle key; null or empty text
                // leaves the current tip unchanged.
                switch(msg.what) {
                    case 1:
                    case 2:
                    case 3:
                        // 启动过程提示信息
                        if(tipTextView != null) {
                            Bundle bundle = msg.getData();
                            if (bundle != null) {
                                String messageStr = bundle.getString("msg");
                                if (messageStr != null && !(messageStr.equals(""))) {
                                    tipTextView.setText(messageStr);
                                }
                            }
                        }
                        if (msg.what == 3) {
                            // 初始化完成，跳转
                            handler.sendEmptyMessage(MESSAGE_ID_FOR_GOTO_MAIN_PAGE);
                        }
                        break;
                    case MESSAGE_ID_FOR_GOTO_MAIN_PAGE:
                        // Checked again here instead of reusing the result from onCreate. True
                        // leads to the guide, and false leads to the main tabs.
                        if (shouldShowUserGuide()) {
                          showUserGuideIfNecessary(true);
                        } else {
                          gotoMainTabActivity();
                        }
                        break;
                    default:
                        break;
                 }
            }
    };
        
    
    /* 跳转到主界面 */
    private void gotoMainTabActivity() {
      // Finishing the splash keeps it out of the back stack, so pressing Back in the main tabs
      // does not return here.
      Intent i = new Intent(SplashActivity.this, MainTabActivity.class);
      SplashActivity.this.startActivity(i);
      SplashActivity.this.finish();    
    }
  
    @Override
    protected void onResume() {
        super.onResume();
        // Paired with onPageEnd and onPause in onPause; both calls use the same TAG_CH page name.
        MobclickAgent.onPageStart(TAG_CH); // 统计页面
        MobclickAgent.onResume(this); // 统计时长
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(TAG_CH); 
        MobclickAgent.onPause(this); // 统计时长
    }

    @Override
    protected void onDestroy() {
        // A splash that is left, or recreated, within its two seconds opens no next screen.
        handler.removeCallbacksAndMessages(null);
        ((App) getApplication()).removeActivity(this);
        super.onDestroy();
    }
  
    /**
     * The stored value is versionName-versionCode; for example, name 2.1 and code 15 give 2.1-15.
     */
    final String FLAG_USER_GUIDE_DISPLAY = "user_guide_display_record";  // 保存显示过引导页的版本名与版本号，每个版本只显示一次
    /**
     * 是否需要显示用户引导信息
     * 
     * @return 本次运行尚未显示过，且当前版本未记录为已显示时返回true
     */
    private boolean shouldShowUserGuide() {
        boolean isNeed2Show = true;
        if (userGuideShowed) {
            // 同一次运行中不再重复显示
            isNeed2Show = false;
        } else {  
            String curAppVersionName = DeviceUtil.getAppVersionName(this);
            int curAppVersionCode =  DeviceUtil.getAppVersionCode(this);
            String curAppVersionStr = curAppVersionName + "-" + curAppVersionCode;
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            String appVersionWhichDisplayedUserGuide = sp.getString(FLAG_USER_GUIDE_DISPLAY, "");
            if (appVersionWhichDisplayedUserGuide != null) {
                // The comparison ignores case. With name 2.1 and code 15, a stored 2.1-15 means
                // the guide was already shown for this build, while 2.0-12 from an older install
                // makes it show again.
                if (appVersionWhichDisplayedUserGuide.equalsIgnoreCase(curAppVersionStr)) {
                    isNeed2Show = false;
                }
            } 
        }
        return isNeed2Show;
    }
    
    /**
     * 记录当前版本已显示引导页，需要时显示用户引导界面
     */
    private void showUserGuideIfNecessary(boolean specialCasePreset){
      // Decided before the record below is written. Checking afterwards would see the current
      // version already recorded and return false.
      boolean isNeed2Show = shouldShowUserGuide();
      
      String curAppVersionName = DeviceUtil.getAppVersionName(this);
      int curAppVersionCode =  DeviceUtil.getAppVersionCode(this);
      String curAppVersionStr = curAppVersionName + "-" + curAppVersionCode;
      
      SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
      SharedPreferences.Editor edit = sp.edit();
      // Written whether or not the guide shows; commit saves it synchronously before navigating.
      edit.putString(FLAG_USER_GUIDE_DISPLAY, curAppVersionStr);
      edit.commit();
            
      // The handler calls this only after shouldShowUserGuide returned true, so this normally
      // matches. Setting userGuideShowed keeps later splashes in this run from showing the guide
      // again.
      if (isNeed2Show) {
          userGuideShowed = true;
          Intent intent = new Intent(SplashActivity.this, UserGuideActivity.class);
          startActivity(intent);  
          SplashActivity.this.finish();
      }
    }

}
