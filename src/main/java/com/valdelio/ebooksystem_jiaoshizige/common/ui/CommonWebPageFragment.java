/*
 * Shows a web page in a WebView built in code and driven by a WebAppInterface. The interface
 * receives the activity's intent extras in onCreate and the WebView in onCreateView. Lifecycle
 * callbacks tell the interface when the page is shown or hidden, register and unregister the
 * ApkUtil receiver, and release the WebView on destroy. Photo results from the host either start a
 * crop or are read, base64 encoded and passed to the page's onGetImageFinish function.
 * insideHandler handles upload and title messages itself and copies all others to the host's
 * handler.
 */
package com.valdelio.ebooksystem_jiaoshizige.common.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valdelio.ebooksystem_jiaoshizige.R;
import com.valdelio.ebooksystem_jiaoshizige.main.channels.qa.QAManager;
import com.valdelio.ebooksystem_jiaoshizige.utils.ApkUtil;
import com.umeng.analytics.MobclickAgent;

public class CommonWebPageFragment extends FragmentWebViewLeakFree {
	protected String TAG = CommonWebPageFragment.class.getSimpleName();
	protected String TAG_CH = "common_web_page_fragment";

    /**
     * insideHandler treats this what value as a title update instead of forwarding it to the
     * outside handler.
     */
    public static final int UPDATE_TITLE = 1000000;

    /**
     * Read from the "auto_refresh" extra; when true, every onResume reloads the page through
     * updateView.
     */
    protected boolean shouldAutoRefresh = false;
    private boolean shouldShowTitleBar = false;
    
    private FrameLayout titlebarLayout = null;
    private RelativeLayout goBackLayout = null;
    private TextView titleTextView = null;
    
    protected WebView webView = null;
    
    private ApkUtil apkUtil = null;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		doCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
	    View rootView = inflater.inflate(R.layout.common_web_page_fragment, container, false);
	    doCreateView(rootView);

	    return rootView;
	}

	
	/**
	 * Runs in onCreate before any view exists, so the interface has its data before initViews
	 * gives it the WebView.
	 */
	protected void doCreate(Bundle savedInstanceState) {
		loadData();
	}

	/**
	 * Reads "auto_refresh" and passes the whole extras bundle to a lazily created WebAppInterface,
	 * attaching the ApkUtil even when there are no extras. The title bar flag comes from the
	 * fragment arguments, not the intent. With no arguments the final line throws, and loadData()
	 * catches it.
	 */
	protected void loadData(Intent intent) {
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				String keyForAutoRefresh = "auto_refresh";
				if (bundle.containsKey(keyForAutoRefresh)) {
					shouldAutoRefresh = bundle.getBoolean(keyForAutoRefresh);
				}

                if (webAppInterface == null) {
                	webAppInterface = new WebAppInterface(getActivity());
                }
                webAppInterface.loadData(bundle);
			}
		}

        if (apkUtil == null) {
        	apkUtil = new ApkUtil(getActivity());
        }
        
        if (webAppInterface != null) {
        	webAppInterface.setApkUtil(apkUtil);
        }
        
        //update showing of titlebar
        shouldShowTitleBar = getArguments().getBoolean("need_titlebar", false);
	}


	/**
	 * Lets a caller switch pages at run time: it creates the interface and ApkUtil if needed, sets
	 * the URL and reloads the WebView at once.
	 */
	public void setUrl(String url) {
        try {
            if (webAppInterface == null) {
                webAppInterface = new WebAppInterface(getActivity());
                if (apkUtil == null) {
                    apkUtil = new ApkUtil(getActivity());
                }
                webAppInterface.setApkUtil(apkUtil);
            }
            webAppInterface.setUrl(url);
            webAppInterface.updateWebView();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * If the fragment is not attached, getActivity() is null, and the exception is caught, leaving
	 * the defaults in place.
	 */
	protected void loadData() {
		Activity parentActivity = null;
		try {
			parentActivity = getActivity();

			Intent intent = parentActivity.getIntent();
			loadData(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	protected void doCreateView(View rootView) {
		try {
			initViews(rootView);

			updateView();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@SuppressLint("NewApi")
	protected void initViews(View rootView) {
		// The WebView is created in code and added to webview_container rather than inflated. The
		// interface receives it together with insideHandler, so page callbacks reach this
		// fragment.
		webView = new NonLeakingWebView(getActivity());

        FrameLayout webViewContainer = (FrameLayout)rootView.findViewById(R.id.webview_container);
        if (webViewContainer != null) {
            webViewContainer.addView(webView);
        }

        if (webAppInterface == null) {
        	webAppInterface = new WebAppInterface(getActivity());
        }
        webAppInterface.setOutsideHandler(insideHandler);
        webAppInterface.setWebView(webView);
        
        titlebarLayout = (FrameLayout)rootView.findViewById(R.id.titlebar);
        if (titlebarLayout != null) {
        	// shouldShowTitleBar was set in onCreate, so its value is already known when the view
        	// is built.
        	int visibility = shouldShowTitleBar ? View.VISIBLE : View.GONE;
        	titlebarLayout.setVisibility(visibility);
        }

        goBackLayout = (RelativeLayout) rootView.findViewById(R.id.go_back_layout);
        if (goBackLayout != null) {
        	goBackLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                	getActivity().finish();
                	// Uses no enter animation, and the closing activity plays activity_finish_out.
                	getActivity().overridePendingTransition(0, R.anim.activity_finish_out);
                }
            });
        }
        
        titleTextView = (TextView) rootView.findViewById(R.id.title_text);
	}

	protected void updateView() {
        if (webAppInterface != null) {
            webAppInterface.updateWebView();
        }
	}

    @Override
    public void onBackKeyPressed() {
        if (webAppInterface != null) {
            // The host calls this only while its back key is disabled, so the page learns of the
            // press instead of the activity closing.
            webAppInterface.triggerEventOfSamaBackPress();
        }
    }

	@Override
	public void onResume() {
		super.onResume();

		MobclickAgent.onPageStart(TAG_CH);

		if (shouldAutoRefresh) {
			updateView();
		}
        
        if (webAppInterface != null) {
            webAppInterface.triggerEventOfPageShow();
        }
        
        //register receiver
        if (apkUtil != null) {
        	// The receiver is registered here and unregistered in onPause, so it is active only
        	// between resume and pause.
        	apkUtil.registerReceiver(getActivity());
        }
	}
	
	@Override
	public void onPause() {
		super.onPause();

		MobclickAgent.onPageEnd(TAG_CH);
        
        if (webAppInterface != null) {
            webAppInterface.triggerEventOfPageHide();
        }
        
        //unregister receiver
        if (apkUtil != null) {
        	apkUtil.unregisterReceiver(getActivity());
        }
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		try {
			if (null != webView) {
                // Child views are removed before destroy. The field is cleared in finally, so
                // later handler messages see null and skip their JavaScript calls.
                webView.removeAllViews();
                webView.destroy();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
            webView = null;
        }
	}

    /**
     * When QAManager.supportCrop is set, camera and album results start a crop and only the crop
     * result finishes. Without it, camera and album results finish directly and a crop result is
     * ignored. Camera passes a null uri to cropImage, and album passes the picked image's uri.
     */
    public void onPhotoOperationResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != Activity.RESULT_OK) {
			return;
		}

        try {
			QAManager theQAManager = QAManager.getInstance(getActivity());
			if(QAManager.supportCrop) {
				if (requestCode == QAManager.REQUEST_CODE_CAMERA) {
					theQAManager.cropImage(null);
				} else if (requestCode == QAManager.REQUEST_CODE_ALBUM) {
					Uri uri = data.getData();
					theQAManager.cropImage(uri);
				} else if (requestCode == QAManager.REQUEST_CODE_CROP) {
	                //crop finished!!!
	                finishPhotoOperation(requestCode, resultCode, data);
				}
			} else {
				if (requestCode == QAManager.REQUEST_CODE_CAMERA || requestCode == QAManager.REQUEST_CODE_ALBUM) {
	                finishPhotoOperation(requestCode, resultCode, data);
				}
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Asks QAManager for the picture path and shows a long toast on failure. On success, the file
     * is base64 encoded and sent to onGetImageFinish as a PNG data URL with error code "0" and an
     * empty message, using the escaped page name as the call id.
     */
    private void finishPhotoOperation(int requestCode, int resultCode, Intent data) throws Exception {
    	QAManager theQAManager = QAManager.getInstance(getActivity());
        boolean ret = theQAManager.getPhotoPath(requestCode, data);
        if (!ret) {
            Toast.makeText(getActivity(), "\u5904\u7406\u56fe\u7247\u6587\u4ef6\u51fa\u9519", Toast.LENGTH_LONG).show();
        } else {
            //success
            Log.d(TAG, "\u6700\u7ec8\u9009\u62e9\u7684\u56fe\u7247="+theQAManager.getPicPath());
            String res = theQAManager.encodeBase64File(theQAManager.getPicPath());
            String errCode = "0";
            String errMsg = "";
            if (webView != null) {
            	String theCallId = escapeJs(theQAManager.getPageName());
            	String theJS = "javascript:onGetImageFinish('"+theCallId+"','"+errCode+"','"+errMsg+"','data:image/png;base64,"+res+"')";
            	webView.loadUrl(theJS);
            }
        }
    }

    // Escapes a value for use inside a single-quoted JavaScript string
    private static String escapeJs(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first so the escapes added afterwards are not doubled again; for
        // example, a'b\c becomes a\'b\\c.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    protected Handler insideHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 3: { // upload image finished
                if (webView != null) {
                	Bundle bundle = msg.getData();
                	String callId = bundle.getString("call_id");
                	// getInt gives 0 when "error_code" is absent; the value is passed to the page
                	// as a quoted string.
                	int errorCode = bundle.getInt("error_code");
                	String errorMessage = bundle.getString("error_message");

                	String theJS = "javascript:onUploadImageFinish('"+escapeJs(callId)+"','"+errorCode+"','"+escapeJs(errorMessage)+"')";
                    webView.loadUrl(theJS);
                }
			}
                break;

			case UPDATE_TITLE: {
				if (titleTextView != null) {
		        	String keyForTitle = "title";
		        	Bundle msgData = msg.getData(); 
		        	if (msgData != null && msgData.containsKey(keyForTitle)) {
		        		String title = msgData.getString(keyForTitle);
                        titleTextView.setText(title);
		        	}
				}
			}
                break;
			
			default:
				// Every other code goes to the outside handler, where the host activity acts on
				// 1000 and 1001. With no outside handler set, the message is dropped.
				sendOutsideMessage(msg);
				break;
			}
		}
	};
    
	protected Handler outsideHandler = null;
	/**
	 * Copies only what and the data bundle into a message from the outside handler, because the
	 * original is recycled once this dispatch ends. arg1, arg2 and obj are not carried over.
	 * Returns false when no outside handler is set.
	 */
	private boolean sendOutsideMessage (Message message) {
		boolean ret = false;
		
		if (getOutsideHandler() != null) {
			Message msg = getOutsideHandler().obtainMessage();
			msg.what = message.what;
			msg.setData(message.getData());
			getOutsideHandler().sendMessage(msg);
			ret = true;
		}

		return ret;
	}
	
	public Handler getOutsideHandler() {
		return outsideHandler;
	}
	public void setOutsideHandler(Handler outsideHandler) {
		this.outsideHandler = outsideHandler;
	}
}
