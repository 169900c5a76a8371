/*
 * Checks a server for a newer app version and either opens UpdateAlertActivity or reports the
 * result to a listener. update and forceUpdate call initialize, which on its first call loads the
 * skipped version and the installed versionCode and builds a Handler. checkUpdate then fetches
 * JSON on a background thread and posts CHECK_SUCCESS or CHECK_FAIL to that Handler, whose handler
 * methods set status and call handleOutput. hasUpdate is a separate check that blocks the caller
 * and returns a boolean. All state is static and shared by every caller.
 */
package com.valdelio.ebooksystem_jiaoshizige.update.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;

import com.valdelio.ebooksystem_jiaoshizige.common.Def;
import com.valdelio.ebooksystem_jiaoshizige.utils.DeviceUtil;
import com.valdelio.ebooksystem_jiaoshizige.utils.WebUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UpdateAgent {
	private static final int CHECK_FAIL = 0;
	private static final int CHECK_SUCCESS = 1;
	
	/**
	 * Last result as an UpdateStatus code; checkUpdate resets it to NO before each check.
	 */
	private static int status = 0;
	private static Context context = null;
	private static String localVersionCode = null;
	private static String ignoreVersionCode = null;
	private static boolean hasUpdate = false;
	private static boolean isAutoPopup = true;
	private static UpdateListener callbackListener = null;
	
	private static String checkURL = null;
	/**
	 * Non-null while a check runs; checkUpdate starts no new thread until a handler method clears
	 * it.
	 */
	private static Thread checkThread = null;
	private static UpdateResponse updateResponse = null;
	private static Handler handler = null;
	
	private static boolean inited = false;
	public static Def.Statistics.AppUpgradeTrigger trigger = Def.Statistics.AppUpgradeTrigger.NULL;

	private UpdateAgent(){
	}

	/**
	 * Keeps the newest context on every call but does the rest once per process. The Handler takes
	 * the calling thread's Looper, so the first call needs a thread that has one, and results are
	 * handled on that thread.
	 */
	private static synchronized void initialize(Context ctx){
		context = ctx;
		if(!inited){
			inited = true;
			SharedPreferences sp = context.getSharedPreferences("download", Context.MODE_PRIVATE); 
			ignoreVersionCode = sp.getString("ignore_version", "");
			try {
				PackageManager pm = context.getPackageManager();
				PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
				// If the lookup fails this stays null, and the parse in handleCheckSuccess then
				// ends in SERVER_ERROR.
				localVersionCode = "" + packageInfo.versionCode;
			} catch (PackageManager.NameNotFoundException e) {
			}
			
			hasUpdate = false;
            checkURL = "https://www.ebook-app.example/index.php?c=apps_update_ctrl&m=get_update_info&appname=zaxue_jiaoshizige_android&channel=default";
			handler = new Handler(){
		        @Override
		        public void handleMessage(Message msg) {
		        	switch(msg.what){
		        	case CHECK_SUCCESS:
		        		handleCheckSuccess();
		        		break;
		        	case CHECK_FAIL:
		        		handleCheckFail();
		        		break;
		        	}
		        }
		    };
	      }
    	}
      
   /**
    * Example: server "12", local "11" and nothing skipped give status YES. A skipped "12", or a
    * code not above the local one, leaves NO. A non-numeric code gives SERVER_ERROR.
    */
   private static void handleCheckSuccess(){
    	checkThread = null;
    	hasUpdate = false;
    	if(updateResponse != null){
    		String versionCode = updateResponse.getVersionCode();
    		if(ignoreVersionCode == null || !ignoreVersionCode.equals(versionCode)){
    			try{
    				int newCode = Integer.parseInt(versionCode);
    		    	int localCode = Integer.parseInt(localVersionCode);
    		    	if(newCode > localCode){
    		    		hasUpdate = true;
    		    		status = UpdateStatus.YES;
    		    	}
    			}catch(Exception e){
    				status = UpdateStatus.SERVER_ERROR;
    			}
    		}
    	}
    	handleOutput();
   }
   
    private static void handleCheckFail(){
    	checkThread = null;
    	hasUpdate = false;
    	status = UpdateStatus.SERVER_ERROR;
    	handleOutput();
    }
    
    /**
     * With an update and auto popup on, only the dialog opens; every other outcome goes to the
     * listener, if one is set.
     */
    private static void handleOutput(){
    	if(status == UpdateStatus.YES && isAutoPopup){
    		showUpdateDialog(context, updateResponse);
    	}else{
    		if(callbackListener != null){
    			callbackListener.onUpdateReturned(status, updateResponse);
    		}
    	}
    }
   /**
    * Opens nothing unless the last check set hasUpdate.
    */
   public static void showUpdateDialog(Context context, UpdateResponse resp){
		if(hasUpdate && context != null){
			Intent intent = new Intent(context, UpdateAlertActivity.class);
			if(trigger != null){
				intent.putExtra("TRIGGER", trigger.name());
			}
			intent.putExtra("update_response", resp);
			context.startActivity(intent);
		}
	}
	
	private static void checkUpdate(){
		if(checkThread == null){
			status = UpdateStatus.NO;
			
			// A failed request, a JSON parse error or any missing key posts CHECK_FAIL;
			// updateResponse is replaced only on success.
			checkThread = new Thread(){
				@Override
				public void run(){
					try{
						String res = WebUtil.httpGet(checkURL);
						
					    JSONObject json = new JSONObject(res);
						String versionCode = json.getString("version_code");
						String versionName = json.getString("version_name");
						String versionDesc = json.getString("version_desc");
						String versionURL = json.getString("version_url");
						
						updateResponse = new UpdateResponse(versionCode, versionName, versionDesc, versionURL);
						handler.sendEmptyMessage(CHECK_SUCCESS);
					} 
					catch (Exception e)
					{
						handler.sendEmptyMessage(CHECK_FAIL);
					}
				}
			};
			checkThread.start();
		}
	}
	
	/**
	 * Returns the raw body, or null when the request throws; the context is not used.
	 */
	public static String checkUpdateSync(Context context){
		status = UpdateStatus.NO;
		String ret=null;
		try{
			checkURL = "https://www.ebook-app.example/index.php?c=apps_update_ctrl&m=get_update_info&appname=zaxue_jiaoshizige_android&channel=default";
			ret = WebUtil.httpGet(checkURL);
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * Reads version_code from a flat string map and returns true only if it is above the installed
	 * versionCode and, with allowIgnore, is not the skipped code; any error gives false. Example:
	 * "12" against 11 is true.
	 */
	public static boolean hasUpdate(Context context, boolean allowIgnore){
        boolean result=false;
        try {
            String res = checkUpdateSync(context);
            if (res == null || res.equals("")) {
                return false;
            }
            Gson gson = new Gson();
            Map<String, String> wrapperInfoMap = gson.fromJson(res,
                    new TypeToken<HashMap<String, String>>() {
                    }.getType());
            String serverVersionCode = wrapperInfoMap.get("version_code");
            if (serverVersionCode == null || serverVersionCode.equals("")) {
                return false;
            }

            if (allowIgnore && ignoreVersionCode != null
                    && ignoreVersionCode.equals(serverVersionCode)) {
                return false;
            }

            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);

            int localCode = packageInfo.versionCode;
            int newCode = Integer.parseInt(serverVersionCode);

            if (newCode > localCode) {
                result = true;
            } else {
                result = false;
            }
        } catch(Exception e) {
            e.printStackTrace();
            result = false;
        }

	    return result;
	}
	
	public static void update(Context ctx){
		// only check when a network is available
		if(DeviceUtil.getNetworkType(ctx) != 0){
			initialize(ctx);
			checkUpdate();
		}
	}

	/**
	 * Skips the network test and clears the skipped version, which stays cleared for the process
	 * because initialize reads the preference only once.
	 */
	public static void forceUpdate(Context ctx){
		initialize(ctx);
		ignoreVersionCode = null;
		checkUpdate();
	}
	
	
	public static void setUpdateAutoPopup(boolean autoPopup){
		isAutoPopup = autoPopup;
	}
	
	public static void setUpdateListener(UpdateListener callback){
		callbackListener = callback;
	}
	
	
}
