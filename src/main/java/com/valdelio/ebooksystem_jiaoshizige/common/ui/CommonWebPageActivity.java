/*
 * Hosts one CommonWebPageFragment and configures it from the launching intent's extras: screen
 * orientation, whether the back key is taken over, and whether a title bar shows. The fragment
 * reports upward through insideHandler, whose messages can change the back and menu key flags at
 * run time, and onKeyDown reads those flags. Successful camera, crop and album results go to the
 * fragment, and other successful results go to ShareManager. On resume, a clicked push
 * notification whose custom content has a "url" entry starts a new instance on that URL and
 * finishes this one.
 */
package com.valdelio.ebooksystem_jiaoshizige.common.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;

import com.valdelio.ebooksystem_jiaoshizige.R;
import com.valdelio.ebooksystem_jiaoshizige.main.channels.qa.QAManager;
import com.valdelio.ebooksystem_jiaoshizige.share.ShareManager;
import com.valdelio.ebooksystem_jiaoshizige.xinge.XinGeUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tencent.android.tpush.XGPushClickedResult;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class CommonWebPageActivity extends FragmentActivity {
	private static final String TAG_CH = "\u548b\u5b66Web\u9875";
	private static final String TAG = CommonWebPageActivity.class.getSimpleName();

	private CommonWebPageFragment commonWebPageFragment = null;
    /**
     * When true, onKeyDown swallows the back key and hands it to the fragment. It is set first
     * from the "disable_back_key" extra and later by handler messages 1000 and 1001.
     */
    private boolean shouldDisableBackKey = false;
    /**
     * Only handler message 1001 changes this flag; when it is true, the menu key is consumed and
     * does nothing.
     */
    private boolean shouldDisableMenuKey = false;
    private boolean shouldShowTitleBar = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Errors while reading extras are caught, so setContentView and the fragment setup below
		// still run with the default flags.
		try {
			Intent intent = getIntent();
			if (intent != null) {
				Bundle bundle = intent.getExtras();
				String keyForOrientation = "orientation";
				if (bundle != null && bundle.containsKey(keyForOrientation)) {
					String orientationValue = bundle.getString(keyForOrientation);
					// Only "portrait" or "landscape", in any case, change the requested
					// orientation; any other value leaves it as it was.
					if (orientationValue != null && orientationValue.equalsIgnoreCase("portrait")) {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					} else if (orientationValue != null && orientationValue.equalsIgnoreCase("landscape")) {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					}
				}
				
                String keyForDisableBackKey = "disable_back_key";
                if (bundle != null && bundle.containsKey(keyForDisableBackKey)) {
                	shouldDisableBackKey = bundle.getBoolean(keyForDisableBackKey, false);
                }
				
                String keyForNeedTitlebar = "need_titlebar";
                if (bundle != null && bundle.containsKey(keyForNeedTitlebar)) {
                	shouldShowTitleBar = bundle.getBoolean(keyForNeedTitlebar, false);
                }
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		setContentView(R.layout.common_web_page_activity);

		// A new fragment is built on every create but attached only when there is no saved state.
		// The need_titlebar flag reaches it through its arguments, which its loadData reads.
		commonWebPageFragment = new CommonWebPageFragment();
        commonWebPageFragment.setOutsideHandler(insideHandler);
        
        Bundle args = new Bundle();
        args.putBoolean("need_titlebar", shouldShowTitleBar);
        commonWebPageFragment.setArguments(args);
		
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
			.add(R.id.container, commonWebPageFragment).commit();
		} else {
			// After a recreation the restored fragment is the one shown, so it is the one used.
			commonWebPageFragment = (CommonWebPageFragment) getSupportFragmentManager().findFragmentById(R.id.container);
			// The restored fragment does not hold this activity's handler, so it must be wired up
			// again or its forwarded messages would be dropped.
			commonWebPageFragment.setOutsideHandler(insideHandler);
		}
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results return here, so neither the fragment, ShareManager nor super
		// sees them.
		if (Activity.RESULT_OK !=resultCode) {
			return;
		}
		
		if (requestCode == QAManager.REQUEST_CODE_CAMERA || requestCode == QAManager.REQUEST_CODE_CROP || requestCode == QAManager.REQUEST_CODE_ALBUM) {
			if (commonWebPageFragment != null) {
				commonWebPageFragment.onPhotoOperationResult(requestCode, resultCode, data);
			}
		} else {
			// Any request code other than the three photo codes is handed to ShareManager's
			// authorization callback.
			ShareManager theShareManager = ShareManager.getInstance(this);
			theShareManager.onAuthorizeCallBack(requestCode, resultCode, data);
		}

		super.onActivityResult(requestCode, resultCode, data);
	}



	@Override
	public void onDestroy() {
		Log.d("CommonWebPageActivity", "onDestroy");
		super.onDestroy();

	}

	@Override
	public void onPause() {
		super.onPause();
		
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
			// A failure here is caught so the analytics page tracking below still runs;
			// processNotificationFromXinGe ignores a null result.
			XGPushClickedResult notification = XinGeUtil.onAcitivtyStart(this);
			processNotificationFromXinGe(notification);
		} catch (Exception e) {
			e.printStackTrace();
		}

		MobclickAgent.onPageStart(TAG_CH);
		MobclickAgent.onResume(this);
	}
	
	/**
	 * Parses the clicked notification into string fields, then decodes its custom_content as a
	 * flat JSON object. Each entry is appended to a description, and a key equal to "url" in any
	 * case opens that value through showUrlOnNewActivity.
	 */
	private void processNotificationFromXinGe(XGPushClickedResult notification) {
    	if (notification != null) {
    		try {
    			Map<String, String> args = XinGeUtil.parseXinGeNotification(this, notification);
    	        if (args != null && args.size() >= 0) {
    	            String msgId = args.get("message_id");
    	            String title = args.get("title");
    	            String content = args.get("content");
    	            String activityName = args.get("activity_ame");
    	            String customContent = args.get("custom_content");
    	            
    	            StringBuilder sb = new StringBuilder();
    	            sb.append("Received args from XinGe: ")
    	            .append(msgId)
    	            .append(": ")
    	            .append(msgId)
    	            .append(", title: ")
    	            .append(title)
    	            .append(", content: ")
    	            .append(content)
    	            .append(", activityName: ")
    	            .append(activityName)
    	            .append(", customContent: ")
    	            .append("{");
    	            if (customContent != null && !customContent.equals("")) {
            		try {
    	                // The TypeToken sets the target type to HashMap<String, String>. JSON that
    	                // Gson cannot map to it throws and is caught below, so no custom key is
    	                // acted on.
    	                Map<String, String> customArgs = new Gson().fromJson(customContent, new TypeToken<HashMap<String, String>>(){}.getType());
    	                if (customArgs != null && customArgs.size() > 0) {
    	                	boolean isFirst = true;
    	                	for (String key : customArgs.keySet()) {
    		                	String value = customArgs.get(key);
    		                	if (isFirst) {
    		                		isFirst = false;
    		                	} else {
    		                		sb.append(", ");
    		                	}
    		                    sb.append(key)
    		                    .append("=>")
    		                    .append(value);
    		                    
    		                    if (key != null && key.equalsIgnoreCase("url")) {
    		                    	showUrlOnNewActivity(value);
    		                    }
    	                	}
    	                }
            		} catch (Exception e) {
            			e.printStackTrace();
            		}
    	            }
    	            sb.append("}");
    	        }
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
	}
	/**
	 * Starts a new CommonWebPageActivity in portrait, with no title bar and no auto refresh and
	 * with the back key enabled, then finishes this one so the new page takes its place. A null or
	 * empty URL does nothing. The url and the empty id and argument extras reach the new fragment
	 * through its intent.
	 */
	private void showUrlOnNewActivity(String url)  {
		if (url != null && url.length() > 0) {
			Bundle args = new Bundle();
			args.putString("orientation", "portrait");
			args.putBoolean("auto_refresh", false);
			args.putBoolean("need_titlebar", false);
			args.putBoolean("disable_back_key", false);
			args.putString("url", url);
			args.putString("data_id", "");
			args.putString("page_id", "");
			args.putString("get_args", "");
			args.putString("post_args", "");

			Intent intent = new Intent(CommonWebPageActivity.this, CommonWebPageActivity.class);
			intent.putExtras(args);

			startActivity(intent);

			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is intercepted only while shouldDisableBackKey is set. The fragment then
		// handles the press, and returning true keeps the activity from closing.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (shouldDisableBackKey) {
    			if (commonWebPageFragment != null) {
    				commonWebPageFragment.onBackKeyPressed();
    			}
    			return true;
            }
		} else if(keyCode == KeyEvent.KEYCODE_MENU) {
            if (shouldDisableMenuKey) {
    			return true;
            }
        }
		return super.onKeyDown(keyCode, event);
	}

    /**
     * Receives messages the fragment forwards from its own handler. Code 1000 sets the back key
     * flag from a boolean "disable_system_back_key". Code 1001 sets the back and menu flags from
     * strings, where only "disable", in any case, disables.
     */
    protected Handler insideHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
            	String keyForDisableBackKey = "disable_system_back_key";
                switch (msg.what) {
                case 1000: { // disable back key press
                	Bundle data = msg.getData();
                	if (data != null && data.containsKey(keyForDisableBackKey)) {
                        shouldDisableBackKey = data.getBoolean(keyForDisableBackKey, false);
                	}
                }
                	break;
                case 1001: { // disable some key presses
                	Bundle data = msg.getData();
                	if (data != null) {
                		if (data.containsKey("back_key")) {
                			String shouldDisableBackKeyStr = data.getString("back_key");
                            // If the key is present with a null or other value, the back key is
                            // enabled again; for example, "enable" gives false.
                            shouldDisableBackKey = shouldDisableBackKeyStr != null && shouldDisableBackKeyStr.equalsIgnoreCase("disable");
                		}
                		if (data.containsKey("menu_key")) {
                			String shouldDisableMenuKeyStr = data.getString("menu_key");
                			shouldDisableMenuKey = shouldDisableMenuKeyStr != null && shouldDisableMenuKeyStr.equalsIgnoreCase("disable");
                		}
                	}
                }
                	break;
                default:
                	break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
}
