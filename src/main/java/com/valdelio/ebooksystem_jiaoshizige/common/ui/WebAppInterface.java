/*
 * Bridges a WebView's JavaScript to native Android features. setWebView configures the view and
 * registers this object as bridgeAndroid; pages then call the @JavascriptInterface methods with
 * JSON strings and get strings back, mostly "1"/"0" flags or JSON text. Navigation takes one of
 * two paths: a new CommonWebPageActivity started with a Bundle, or an in-place reload in which
 * renderPage or showURL overwrite url, pageID and the GET/POST args and then call updateWebView.
 * State shared across calls is the current url and its args, the outside Handler that receives
 * numbered messages for the hosting screen, and pageUrl, which CustomWebViewClient updates on
 * every page start so that isOwnPage can gate the network, login and APK calls. Calls run in this
 * order: construct, optionally loadData or the setters, setOutsideHandler, setWebView, then
 * updateWebView.
 */
package com.valdelio.ebooksystem_jiaoshizige.common.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.valdelio.ebooksystem_jiaoshizige.app.App;
import com.valdelio.ebooksystem_jiaoshizige.app.AppInfo;
import com.valdelio.ebooksystem_jiaoshizige.common.ChannelDef;
import com.valdelio.ebooksystem_jiaoshizige.common.Def;
import com.valdelio.ebooksystem_jiaoshizige.common.KnowledgeDataDef;
import com.valdelio.ebooksystem_jiaoshizige.common.UserDataDef;
import com.valdelio.ebooksystem_jiaoshizige.feedback.CustomFeedbackActivity;
import com.valdelio.ebooksystem_jiaoshizige.feedback.FeedbackHelper;
import com.valdelio.ebooksystem_jiaoshizige.knowledge.data.local.KnowledgeManager;
import com.valdelio.ebooksystem_jiaoshizige.main.channels.PersonalCenterActivity;
import com.valdelio.ebooksystem_jiaoshizige.main.channels.qa.QAManager;
import com.valdelio.ebooksystem_jiaoshizige.main.ui.AboutActivity;
import com.valdelio.ebooksystem_jiaoshizige.main.ui.MainMenuActivity;
import com.valdelio.ebooksystem_jiaoshizige.main.ui.MainTabActivity;
import com.valdelio.ebooksystem_jiaoshizige.mediaplay.custom.FullScreenVideoActivity;
import com.valdelio.ebooksystem_jiaoshizige.qrcode.scan.ui.QRCodeScanActivity;
import com.valdelio.ebooksystem_jiaoshizige.share.ShareManager;
import com.valdelio.ebooksystem_jiaoshizige.statistics.StatisticsManager;
import com.valdelio.ebooksystem_jiaoshizige.test.TestActivity;
import com.valdelio.ebooksystem_jiaoshizige.update.app.UpdateAgent;
import com.valdelio.ebooksystem_jiaoshizige.user.bookmark.Bookmark;
import com.valdelio.ebooksystem_jiaoshizige.user.bookmark.BookmarkManager;
import com.valdelio.ebooksystem_jiaoshizige.user.collection.Collection;
import com.valdelio.ebooksystem_jiaoshizige.user.collection.CollectionManager;
import com.valdelio.ebooksystem_jiaoshizige.user.data.general.UserDataManager;
import com.valdelio.ebooksystem_jiaoshizige.user.data.offlinestore.OfflineResourceGroupActivity;
import com.valdelio.ebooksystem_jiaoshizige.user.data.offlinestore.OfflineResourceManager;
import com.valdelio.ebooksystem_jiaoshizige.user.logic.UserInfo;
import com.valdelio.ebooksystem_jiaoshizige.user.logic.UserManager;
import com.valdelio.ebooksystem_jiaoshizige.utils.ActivityUtil;
import com.valdelio.ebooksystem_jiaoshizige.utils.ApkUtil;
import com.valdelio.ebooksystem_jiaoshizige.utils.DataUtil;
import com.valdelio.ebooksystem_jiaoshizige.utils.DeviceUtil;
import com.valdelio.ebooksystem_jiaoshizige.utils.PreferencesCookieStore;
import com.valdelio.ebooksystem_jiaoshizige.utils.WebUtil;
import com.valdelio.ebooksystem_jiaoshizige.widget.progressbar.CommonProgressDialog;
import com.valdelio.ebooksystem_jiaoshizige.xinge.XinGeUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;
import com.umeng.update.UmengDialogButtonListener;
import com.umeng.update.UmengDownloadListener;
import com.umeng.update.UmengUpdateAgent;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.http.NameValuePair;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicNameValuePair;

public class WebAppInterface {
	private final String TAG = WebAppInterface.class.getSimpleName();
	/**
	 * Used for intents, dialogs, toasts and preferences. When it is an Activity it also decides
	 * whether goBack can finish, shareApp can share, viewPDF can open and CustomWebViewClient is
	 * installed.
	 */
	private Context context = null;

	/**
	 * When false, showProgressDialog and hideProgressDialog both do nothing, so turning it off
	 * while a dialog is showing leaves that dialog to its own timeout.
	 */
	private boolean progressDialogEnabled = true;
	private CommonProgressDialog progressDialog = null;
	
	/**
	 * Both managers are created on first use by their getters rather than here, so every bridge
	 * method reaches them through getKnowledgeManager or getQAManager.
	 */
	private KnowledgeManager knowledgeManager = null;
	private QAManager qaManager = null;
	private FeedbackAgent umengAgent = null;
	
	/**
	 * Base address without GET args; updateWebView appends pageGetArgs to it. It is also what
	 * isOwnPage checks before any page has started, or always when no CustomWebViewClient is
	 * installed.
	 */
	private String url = null;
	/** The page shown now, from its start on; before the first start, url is the page. */
	private volatile String pageUrl = null;
	/** The app's own sites: only their pages and local pages load in this view and use the bridge's native calls. */
	private static final String[] OWN_DOMAINS = { "app-host.example", "learnsite.example", "ebook-app.example", "app.example" };
	private String dataId = null;
	private String pageID = null;
	/**
	 * pageGetArgs is appended verbatim to url, so it must carry its own leading separator, e.g.
	 * "?id=3". pagePostArgs is never sent by the view; the page can only read it back through
	 * getPostData.
	 */
	private String pageGetArgs = null;
	private String pagePostArgs = null;
	private WebView webView = null;
	
	/**
	 * Turns JS alert and confirm into native dialogs, hides the spinner on full progress and
	 * forwards the document title to the outside handler.
	 */
	private WebChromeClient webChromeClient = new WebChromeClient() {
        @Override
        public boolean onJsAlert(WebView view, String url, String msg,
                JsResult result) {
            // The JsResult is cancelled right after the dialog is shown, so the page's alert()
            // returns at once instead of blocking until OK is pressed; the native dialog only
            // displays the text.
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setPositiveButton("OK",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                int which) {
                            dialog.cancel();
                        }
                    });

            builder.setMessage(msg);
            AlertDialog alertDialog = builder.create();

            alertDialog.show();
            result.cancel();
            return true;
        }

        @Override
        public boolean onJsConfirm(final WebView view, String url,
                String message, final JsResult result) {
            String title = null;
            String content = null;
            String okBtn = null;
            String cancelBtn = null;
            boolean isOK = false;
            // message format: title##content##okButton##cancelButton
            String[] args = message.split("##");
            // With fewer than four parts isOK stays false and the method returns false, leaving
            // the WebView's default confirm in charge; parts past the fourth are ignored. For
            // example "Delete?##Gone for good##Yes##No" gives title "Delete?", message "Gone for
            // good", and buttons Yes and No.
            if (args.length >= 4) {
                title = args[0];
                content = args[1];
                okBtn = args[2];
                cancelBtn = args[3];
                isOK = true;
            }
            if (isOK) {
                AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                builder.setTitle(title).setMessage(content)
                        .setPositiveButton(okBtn, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                // The positive button confirms and the neutral button cancels, so
                                // the page's confirm() returns true or false depending on which
                                // one was pressed.
                                result.confirm();
                            }
                        }).setNeutralButton(cancelBtn, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                result.cancel();
                            }
                        });
                // Every way the dialog can close has to settle the JsResult, otherwise the page's
                // confirm() call would stay pending.
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        result.cancel();
                    }
                });
                // Returning true consumes every key, including Back, so Back cannot dismiss the
                // dialog and leave the result unsettled; only the buttons or another cancel path
                // close it.
                builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode,
                            KeyEvent event) {
                        Log.v(TAG, "keyCode==" + keyCode + "event=" + event);
                        return true;
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }

            // true tells the WebView that this client now owns the JsResult; false hands the
            // confirm back to the default handling.
            return isOK;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // The spinner is hidden both here and in onPageFinished; whichever comes first wins,
            // and the second call does nothing because hideProgressDialog nulls the field.
            if (newProgress == 100) {
                hideProgressDialog();
            }
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);

            // sendMessage drops the title when no outside handler is set. A null title is still
            // sent, because the map holds one entry and only the map's size is checked.
            Map<String, String> argsMap = new HashMap<String, String>();
            argsMap.put("title", title);
            sendMessage(CommonWebPageFragment.UPDATE_TITLE, argsMap);
        }
    };
	private WebViewClient webViewClient = null;

	/**
	 * Selects which KnowledgeManager calls addToNative and queryBookStatus use and how their
	 * failures map to return codes; it starts as TEMP.
	 */
	private DownloadMode downloadMode = DownloadMode.DOWNLOAD_MODE_TEMP;
	
	private static final int MSG_SEND_STATISTICS = 0x65;
	/**
	 * The no-argument Handler constructor binds to the Looper of the thread that builds this
	 * object. renderPage, which runs on a bridge thread, posts its analytics event here so that
	 * MobclickAgent.onEvent runs on that thread instead.
	 */
	private Handler insideHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
				case MSG_SEND_STATISTICS:
					try {
						Bundle bundle = msg.getData();
						String eventName = bundle.getString("event_name");
						String bookId = bundle.getString("book_id");
						String pageType = bundle.getString("page_type");
						Map<String, String> eventDetail = new HashMap<String, String>();
						eventDetail.put("event_name", eventName);
						eventDetail.put("book_id", bookId);
						eventDetail.put("page_type", pageType);
						
						// The book id and page type travel both in the message bundle and as
						// attributes of the analytics event.
						MobclickAgent.onEvent(WebAppInterface.this.context, eventName, eventDetail);
					} catch (Exception e) {
						e.printStackTrace();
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
	
	/**
	 * Receives navigation, title, back-key and key-event messages for the hosting screen. While it
	 * is null those messages are silently dropped and the sendMessage helpers return false.
	 */
	private Handler outsideHandler = null;
	/**
	 * Stays null until setApkUtil is called; downloadApk returns "0" without acting until then.
	 */
	private ApkUtil apkUtil = null;
	
	/**
	 * None of the constructors configure the view; setWebView still has to run to register the
	 * bridge and install the clients.
	 */
	public WebAppInterface(Context context) {
		this.context = context;
	}

	public WebAppInterface(Context context, WebView webView) {
		this.context = context;
		this.webView = webView;
	}
	
	/**
	 * Supplies everything updateWebView needs, so loadData is not required with this form.
	 */
	public WebAppInterface(Context context, WebView webView, String url,
			String pageID, String pageGetArgs, String pagePostArgs) {
		this.context = context;
		this.webView = webView;
		this.url = url;
		this.pageID = pageID;
		this.pageGetArgs = pageGetArgs;
		this.pagePostArgs = pagePostArgs;
	}

	/**
	 * Reads the same Bundle keys that renderPage and showURL write when they start
	 * CommonWebPageActivity, so a new screen can pass its extras straight in. Missing keys become
	 * null, and with a null url updateWebView loads nothing.
	 */
	public void loadData(Bundle bundle) {
		try {
			this.url = bundle.getString("url");
			this.dataId = bundle.getString("data_id");
			this.pageID = bundle.getString("page_id");
			this.pageGetArgs = bundle.getString("get_args");
			this.pagePostArgs = bundle.getString("post_args");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	public void setWebView(WebView webView) {
		this.webView = webView;

        // Color 0 is fully transparent, so the host layout shows through until the page paints.
        this.webView.setBackgroundColor(0);

		this.webView.getSettings().setJavaScriptEnabled(true);
		this.webView.getSettings().setAllowFileAccess(true);
		this.webView.getSettings().setDomStorageEnabled(true);
		this.webView.getSettings().setDatabasePath(
				"/data/data/" + context.getPackageName() + "/htmlstore/");
		// setAllowUniversalAccessFromFileURLs exists only from API 16, hence the version check.
		if (android.os.Build.VERSION.SDK_INT >= 16) {
			this.webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
		}

        // enableLiveShow checks webView for null, so it must run after the field assignment above.
        enableLiveShow();

		// Every request from this view carries the default user agent plus a fixed suffix that
		// server pages can match.
		String originalUA = webView.getSettings().getUserAgentString();
		String newUA = originalUA + "  android.zaxue.zaxue_android";
		webView.getSettings().setUserAgentString(newUA);
		
		// Pages reach this object as window.bridgeAndroid. From API 17 only @JavascriptInterface
		// methods are visible to script, so searchData is callable only from Java.
		this.webView.addJavascriptInterface(this, "bridgeAndroid");
		this.webView.setWebChromeClient(webChromeClient);
		// Only an Activity context gets CustomWebViewClient. With the plain client onPageStarted
		// never sets pageUrl, so isOwnPage keeps checking the url field, and links are not routed
		// through isOwnUrl.
		if(this.context instanceof Activity){
			Activity activity = (Activity) this.context;
			this.webViewClient = new CustomWebViewClient(activity);
		}else{
			this.webViewClient = new WebViewClient();
		}
		this.webView.setWebViewClient(this.webViewClient);
	}

	/**
	 * Sets up offline-aware caching: LOAD_DEFAULT normally, and LOAD_CACHE_ELSE_NETWORK when
	 * isNetworkAvailable reports no connection, so cached copies are served even if stale. Its
	 * database path replaces the one set in setWebView if both run.
	 */
	private void enableWebViewCache() {
		if (webView != null) {
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
			webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
			if (!isNetworkAvailable()) {
				webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
			}

			webView.getSettings().setDomStorageEnabled(true); // 开启 DOM storage API
																// 功能
			webView.getSettings().setDatabaseEnabled(true); // 开启 database storage
															// API 功能

			if (context != null) {
				String cacheDirPath = null;
				// 1024 * 1024 * 50 = 52,428,800 bytes.
				long maxSize = 1024 * 1024 * 50;
				webView.getSettings().setAppCacheMaxSize(maxSize); // 设置缓冲大小为50M
				String appCacheDir = context.getCacheDir().getAbsolutePath();
				cacheDirPath = appCacheDir;
				webView.getSettings().setDatabasePath(cacheDirPath);
				webView.getSettings().setAppCachePath(cacheDirPath);
			}
			webView.getSettings().setAppCacheEnabled(true);
			webView.getSettings().setAllowFileAccess(true); // 允许访问文件
		}
	}

    protected void enableLiveShow(){
        if(webView != null){
            webView.setClickable(false);
            webView.setAddStatesFromChildren(false);
            WebSettings localWebSettings = webView.getSettings();
            localWebSettings.setDefaultTextEncodingName("utf-8");
            localWebSettings.setPluginState(WebSettings.PluginState.ON);
            localWebSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
            localWebSettings.setJavaScriptEnabled(true);
        }
    }

	/**
	 * Each store is deleted in its own try block, so a failure on one path does not skip the rest.
	 * All paths except the first hang off the parent of the cache directory, which is the app's
	 * data directory.
	 */
	public void clearWebViewCache() {
		try {
			if (context != null) {
				try {
					String path = context.getCacheDir().getAbsolutePath();
					DataUtil.delete(path);
				} catch (Exception e) {
					e.printStackTrace();
				}

				try {
					String path = context.getCacheDir().getParent() + "/app_webview";
					DataUtil.delete(path);
				} catch (Exception e) {
					e.printStackTrace();
				}

				try {
					String path = context.getCacheDir().getParent() + "/database/webview.db";
					DataUtil.delete(path);
				} catch (Exception e) {
					e.printStackTrace();
				}

				try {
					String path = context.getCacheDir().getParent() + "/database/webviewCache.db";
					DataUtil.delete(path);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private boolean isNetworkAvailable() {
		// Defaults to true when there is no context or the lookup throws, so a failed check keeps
		// normal network loading instead of forcing cache-only mode.
		boolean ret = true;
		if (context != null) {
			try {
				ConnectivityManager connectivityManager = (ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo activeNetworkInfo = connectivityManager
						.getActiveNetworkInfo();
				if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
					ret = true;
				} else {
					ret = false;
				}
			} catch (Exception e) {
				e.printStackTrace();
				ret = true;
			}
		}
		return ret;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getDataId() {
		return this.dataId;
	}

	public void setDataId(String dataId) {
		this.dataId = dataId;
	}
	
	public void setPageId(String pageID) {
		this.pageID = pageID;
	}
	
	public void setPageGetArgs(String pageGetArgs) {
		this.pageGetArgs = pageGetArgs;
	}
	
	public void setPagePostArgs(String pagePostArgs) {
		this.pagePostArgs = pagePostArgs;
	}
	
	public Handler getOutsideHandler() {
		return outsideHandler;
	}

	public void setOutsideHandler(Handler outsideHandler) {
		this.outsideHandler = outsideHandler;
	}
	
	private KnowledgeManager getKnowledgeManager() {
		if (this.knowledgeManager == null) {
			this.knowledgeManager = KnowledgeManager.getInstance(this.context);
		}
		return this.knowledgeManager;
	}
	
	/**
	 * The context and outside handler are pushed on every call, not only when the manager is
	 * created, so a handler set after the first use still reaches it.
	 */
	private QAManager getQAManager() {
		if (this.qaManager == null) {
			this.qaManager = QAManager.getInstance(this.context);
		}
		this.qaManager.setContext(this.context);
		this.qaManager.setOutsideHandler(this.outsideHandler);
		
		return this.qaManager;
	}
	
	public void setApkUtil(ApkUtil apkUtil) {
		this.apkUtil = apkUtil;
	}
	
	public void updateWebView() {
		try {
			hideProgressDialog();	
			if (this.webView != null) {
				if (this.url != null
						&& this.url.length() > 0) {
					String fullUrl = this.url;
					if (this.pageGetArgs != null && this.pageGetArgs.length() > 0) {
						fullUrl += this.pageGetArgs;
					}
					
					final String finalFullUrl = fullUrl;
					// Bridge methods such as renderPage call this off the UI thread, and WebView
					// calls must run on the view's thread, so the load is posted to the view.
					webView.post(new Runnable() {
						
						@Override
						public void run() {
							try {
								if (finalFullUrl != null && finalFullUrl.length() > 0) {
									webView.loadUrl(finalFullUrl);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
					if (finalFullUrl != null && finalFullUrl.length() > 0) {
						Log.d(TAG, "[updateWebView()] full url: " + fullUrl);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The error page is a bundled file URL, which isOwnUrl accepts, so it keeps access to the
	 * gated bridge calls.
	 */
	private void showLocalErrorPage() {
		hideProgressDialog();
		if (webView != null) {
			webView.loadUrl("file:///android_asset/default_pages/bookshelf/network_error.html");
		}
	}

	/**
	 * The window.samaBridgeReady flag limits this event to once per document even though
	 * onPageFinished can fire several times. The event is built with the Event constructor where
	 * that works, and with document.createEvent otherwise.
	 */
	public void triggerEventOfSamaBridgeReady() {
		if (webView != null) {
			StringBuilder builder = new StringBuilder();
			builder.append("javascript: if( ! window.samaBridgeReady ){ window.samaBridgeReady = true;").append("var event;")
					.append("var eventName = 'SamaBridgeReady';").append("var isOK = false;")
					.append("if( window.Event ){ try{event = new window.Event( eventName ); document.dispatchEvent( event );  isOK = true;}catch(e){isOK = false;}} if( !isOK && document.createEvent ){").append("        event = document.createEvent('HTMLEvents');")
					.append("       event.initEvent( eventName, false, false  );").append("       document.dispatchEvent( event );}")
					.append("}");
			webView.loadUrl(builder.toString());
		}
	}

    /**
     * Unlike the ready event there is no flag here, so each call dispatches a new SamaPageShow
     * event; the same holds for the hide and back-press events below.
     */
    public void triggerEventOfPageShow(){
        if (webView != null) {
            StringBuilder builder = new StringBuilder();
            builder.append("javascript: ").append("var event;")
                    .append("var eventName = 'SamaPageShow';").append("var isOK = false;")
                    .append("if( window.Event ){ try{event = new window.Event( eventName ); document.dispatchEvent( event );  isOK = true;}catch(e){isOK = false;}} if( !isOK && document.createEvent ){").append("        event = document.createEvent('HTMLEvents');")
                    .append("       event.initEvent( eventName, false, false  );").append("       document.dispatchEvent( event );}");
            webView.loadUrl(builder.toString());
        }
    }

	public void triggerEventOfPageHide() {
		if (webView != null) {
			StringBuilder builder = new StringBuilder();
			builder.append("javascript: ").append("var event;")
			.append("var eventName = 'SamaPageHide';").append("var isOK = false;")
			.append("if( window.Event ){ try{event = new window.Event( eventName ); document.dispatchEvent( event );  isOK = true;}catch(e){isOK = false;}} if( !isOK && document.createEvent ){").append("        event = document.createEvent('HTMLEvents');")
			.append("       event.initEvent( eventName, false, false  );").append("       document.dispatchEvent( event );}");
			webView.loadUrl(builder.toString());
		}
	}
	
	public void triggerEventOfSamaBackPress() {
		if (webView != null) {
			StringBuilder builder = new StringBuilder();
			builder.append("javascript: ").append("var event;")
			.append("var eventName = 'SamaBackPress';").append("var isOK = false;")
			.append("if( window.Event ){ try{event = new window.Event( eventName ); document.dispatchEvent( event );  isOK = true;}catch(e){isOK = false;}} if( !isOK && document.createEvent ){").append("        event = document.createEvent('HTMLEvents');")
			.append("       event.initEvent( eventName, false, false  );").append("       document.dispatchEvent( event );}");
			webView.loadUrl(builder.toString());
		}
	}

	/**
	 * With CustomWebViewClient, loading about:blank also fires onPageStarted, so pageUrl becomes
	 * about:blank and isOwnPage stays false until the next own page starts.
	 */
	public void stopWebView() {
		hideProgressDialog();
		if (webView != null) {
			webView.loadUrl("about:blank");
		}
	}

	/**
	 * Maps a channel type to a message code for the outside handler; types not listed keep the
	 * default 3000. Returns false only when no handler is set, and does not wait for the message
	 * to be handled.
	 */
	private boolean sendMessage(ChannelDef.ChannelTypes targetChannelType) {
		boolean ret = true;
		if (getOutsideHandler() == null) {
			ret = false;
		} else {
			int what = 3000;
			switch (targetChannelType) {
			case CHANNEL_TYPE_QA:
				what = 3002;
				break;
			case CHANNEL_TYPE_LOCAL:
				what = 3003;
				break;
			case CHANNEL_TYPE_DISCOVERY:
				what = 3004;
				break;
			case CHANNEL_TYPE_SCAN:
				what = 3005;
				break;
			case CHANNEL_TYPE_PERSONAL_CENTER:
				what = 3006;
				break;
			default:
				break;
			}
			Message msg = getOutsideHandler().obtainMessage();
			msg.what = what;
			getOutsideHandler().sendMessage(msg);
			ret = true;
		}
		return ret;
	}

	/**
	 * Sends one boolean under the given key; renderPage and showURL use it to report whether the
	 * system Back key should be disabled.
	 */
	private boolean sendMessage(int msgId, String keyForMsgData,
			boolean valueForMsgData) {
		boolean ret = false;
		if (getOutsideHandler() == null) {
			ret = false;
		} else {
			Message msg = getOutsideHandler().obtainMessage();
			msg.what = msgId;
			Bundle bundle = new Bundle();
			bundle.putBoolean(keyForMsgData, valueForMsgData);
			msg.setData(bundle);
			getOutsideHandler().sendMessage(msg);
			ret = true;
		}
		return ret;
	}
	
	/**
	 * A null or empty map sends nothing and returns false; entries with a null or empty key are
	 * skipped, while null values are put in the bundle as they are.
	 */
	private boolean sendMessage(int msgId, Map<String, String> data) {
		boolean ret = false;
		if (getOutsideHandler() == null || data == null || data.size() <= 0) {
			ret = false;
		} else {
			Message msg = getOutsideHandler().obtainMessage();
			msg.what = msgId;
			Bundle bundle = new Bundle();
			for (String key : data.keySet()) {
				if (key != null && key.length() > 0) {
					String value = data.get(key);
					bundle.putString(key, value);
				}
			}
			msg.setData(bundle);
			getOutsideHandler().sendMessage(msg);
			ret = true;
		}
		return ret;
	}

	/**
	 * Only "long" (any case) selects the long duration; any other time value, null included, gives
	 * the short one, and a null msg shows nothing.
	 */
	@JavascriptInterface
	public void toast(String msg, String time) {
		int duration = Toast.LENGTH_SHORT;
		try {
			if (time != null && time.equalsIgnoreCase("long")) {
				duration = Toast.LENGTH_LONG;
			}
			if (msg != null) {
				Toast.makeText(context, msg, duration).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@JavascriptInterface
	public void pageError(String msg) {
		try {
			if (msg != null && !msg.equals("")) {
				Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Expects {"event_name":{"gson_fix":"name"},"value":{...}}. Wrapping the name in an object
	 * lets the whole payload parse as a map of string maps. The event is sent only when both the
	 * name and a non-empty value map are present.
	 */
	@JavascriptInterface
	public void pageStatistic(String data) {
		if (data != null && !data.trim().equals("")) {
			try {
				Gson gson = new Gson();
				Map<String, Map<String, String>> argsMap = gson.fromJson(data,
						new TypeToken<HashMap<String, Map<String, String>>>() {
						}.getType());
				if (argsMap != null && argsMap.size() > 0) {
					Map<String, String> eventNameMap = argsMap.get("event_name");
					if (eventNameMap != null && eventNameMap.size() > 0) {
						String eventName = eventNameMap.get("gson_fix");
						Map<String, String> eventValueMap = argsMap.get("value");
						if (eventName != null && !eventName.equals("")
								&& eventValueMap != null && eventValueMap.size() > 0) {
							MobclickAgent.onEvent(context, eventName, eventValueMap);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * data must be a JSON object: null or unparsable data makes argsMap null, the get throws, and
	 * the activity is left open. The close animation is applied right after finish so it replaces
	 * the default transition.
	 */
	@JavascriptInterface
	public void goBack(String data) {
		String closeAnimate = null;
		if (context == null) {
			return;
		}

		try {
			Gson gson = new Gson();
			Map<String, String> argsMap = gson.fromJson(data,
					new TypeToken<HashMap<String, String>>() {
					}.getType());
			closeAnimate = argsMap.get("close_animate");

			if (context instanceof Activity) {
				Activity activity = (Activity) context;
				activity.finish();
				ActivityUtil.showActivityCloseAnimation(this.context,
						closeAnimate);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reloads the current url and GET args as they are, without resetting them.
	 */
	@JavascriptInterface
	public void refreshOnlinePage() {
		try {
			updateWebView();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@JavascriptInterface
	public String showAppPageByAction(String data) {
		String ret = "1";
		Gson gson = new Gson();
		Map<String, String> argsMap = gson.fromJson(data,
				new TypeToken<HashMap<String, String>>() {
				}.getType());

		try {
			String target = argsMap.get("target");
			String action = argsMap.get("action");
			// "0" only when action is missing or empty; an unrecognised action still returns "1"
			// and does nothing.
			if (action == null || action.equals("")) {
				ret = "0";
			} else {
				// modify_user_info and note first run a network-type check that may prompt on
				// mobile data or show the offline screen.
				if (action.equalsIgnoreCase("modify_user_info")) {
					tryGotoUserInfoViaWeb();
				} else if (action.equalsIgnoreCase("setting")) {
					gotoSettings();
				} else if (action.equalsIgnoreCase("system_info")) {
					gotoNotification();
				} else if (action.equalsIgnoreCase("recharge")) {
					gotoRecharge();
				} else if (action.equalsIgnoreCase("feedback")) {
					gotoFeedbackActivity();
				} else if (action.equalsIgnoreCase("validate")) {
					gotoValidation();
				} else if (action.equalsIgnoreCase("note")) {
					tryGotoQRCodeScanActivity();
				} else if (action.equalsIgnoreCase("error_list")) {
					Intent intent = new Intent(context, MainMenuActivity.class);
					context.startActivity(intent);
				} else if (action.equalsIgnoreCase("schoolbag")) {
					Intent intent = new Intent(context, CommonWebPageActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("url", "file:///android_asset/default_pages/bookshelf/schoolbag.html");
					intent.putExtras(bundle);
					context.startActivity(intent);
				} else if (action.equalsIgnoreCase("cache")) {
					Intent intent = new Intent(context, OfflineResourceGroupActivity.class);
					context.startActivity(intent);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	@JavascriptInterface
	public String showAboutPage() {
		String ret = "1";
		try {
			gotoAbout();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}

	@JavascriptInterface
	public String shareApp(String data) {
		String ret = "1";
		try {
			Gson gson = new Gson();
			Map<String, String> map = gson.fromJson(data,
					new TypeToken<HashMap<String, String>>() {
					}.getType());

			String title = map.get("title");
			String content = map.get("content");

			String imageUrl = map.get("image_url");
			String targetUrl = map.get("target_url");

			boolean isOK = true;
			// content is the only required field; title, image URL and target URL are passed on
			// even when null.
			if (content == null || content.equals("")) {
				isOK = false;
				ret = "0";
			}
			if (isOK) {
				Activity activity = null;
				// Sharing needs an Activity, so any other context returns "0".
				if (context != null && context instanceof Activity) {
					activity = (Activity) context;
					if (activity == null) {
						ret = "0";
					} else {
						ShareManager.getInstance(activity)
								.share(title, content, imageUrl, targetUrl);
					}
				} else {
					ret = "0";
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	@JavascriptInterface
	public String goUserSettingPage() {
		String ret = "1";
		try {
			// Returns "1" even when no outside handler is set and the switch request is dropped;
			// goDiscoverPage below behaves the same way.
			sendMessage(ChannelDef.ChannelTypes.CHANNEL_TYPE_PERSONAL_CENTER);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	@JavascriptInterface
	public String goDiscoverPage() {
		String ret = "1";
		try {
			sendMessage(ChannelDef.ChannelTypes.CHANNEL_TYPE_DISCOVERY);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	@JavascriptInterface
	public String getCurStudyType() {
		return KnowledgeManager.getCurStudyType(context).studyTypeValue();
	}

	@JavascriptInterface
	public String setCurStudyType(String studyTypeFromWeb) {
		// "1" only when KnowledgeManager accepts the value sent by the page.
		boolean isOK = KnowledgeManager.setCurStudyType(context, studyTypeFromWeb);
		String ret = "0";
		if (isOK) {
			ret = "1";
		}
		return ret;
	}

	/**
	 * Return codes depend on downloadMode. NORMAL gives "1" or "0" from fetchBookToLocal and "0"
	 * on an exception. TEMP gives "1" on success, "-2" when getOneBook returns false and "-1" on
	 * an exception.
	 */
	@JavascriptInterface
	public String addToNative(String dataId) {
		String ret = "1";

		try {
			KnowledgeManager theKnowledgeManager = getKnowledgeManager();

			if (theKnowledgeManager == null) {
				ret = "0";
			} else {
				if (downloadMode == DownloadMode.DOWNLOAD_MODE_NORMAL) {
					boolean tmpret = theKnowledgeManager.fetchBookToLocal(context, dataId);
					if (tmpret) {
						ret = "1";
					} else {
						ret = "0";
					}
				} else {
					boolean tmpret = theKnowledgeManager.getOneBook(context, dataId);
					if (!tmpret) {
						ret = "-2";
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (downloadMode == DownloadMode.DOWNLOAD_MODE_NORMAL) {
				ret = "0";
			} else {
				ret = "-1";
			}
		}

		return ret;
	}

	@JavascriptInterface
	public String getBookList(String tag_key) {
		KnowledgeManager theKnowledgeManager = getKnowledgeManager();

		if (theKnowledgeManager == null) {
			return null;
		} else {
			// The page receives null when no manager is available; getCoverSrc below does the
			// same.
			return theKnowledgeManager.getBookList(context, tag_key);
		}
	}

	@JavascriptInterface
	public String getCoverSrc(String dataId) {
		KnowledgeManager theKnowledgeManager = getKnowledgeManager();

		if (theKnowledgeManager == null) {
			return null;
		} else {
			return theKnowledgeManager.getBookCover(context, dataId);
		}
	}

	/**
	 * Any exception is swallowed and reported as "0", the same as a failed removal.
	 */
	@JavascriptInterface
	public String removeLocalBooks(String dataIds) {
		boolean isOK = false;

		try {
			KnowledgeManager theKnowledgeManager = getKnowledgeManager();

			if (theKnowledgeManager == null) {
				isOK = false;
			} else {
				isOK = theKnowledgeManager.removeLocalBooks(context, dataIds);
			}
		} catch (Exception e) {
		}
		return isOK ? "1" : "0";
	}

	/**
	 * Joins each non-empty string from the manager as a raw array element, so every element must
	 * already be JSON. For example ["{a}","","{b}"] becomes "[{a},{b}]", and no results or an
	 * exception give "[]".
	 */
	public String searchData(String condition) {
		KnowledgeManager theKnowledgeManager = getKnowledgeManager();

		if (theKnowledgeManager == null) {
			return null;
		}

		StringBuilder builder = new StringBuilder();
		builder.append("[");
		boolean isFirst = true;
		try {
			List<String> datas = theKnowledgeManager.searchData(context,
					condition);
			if (datas != null && datas.size() > 0) {
				for (String data : datas) {
					if (data != null && !data.equals("")) {
						if (isFirst) {
							isFirst = false;
						} else {
							builder.append(",");
						}
						builder.append(data);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		builder.append("]");

		return builder.toString();
	}

	/**
	 * Codes for the outside handler: the first carries disable_system_back_key when a page
	 * replaces the current one in place, and the second carries the key map from
	 * setAndroidKeyStatus.
	 */
	private static final int MSG_UPDATE_CUR_PAGE		= 1000;
	private static final int MSG_CAN_HANDLE_KEY_EVENT	= 1001;

	/**
	 * Opens a page that belongs to a book's local data. The manager turns book_id into a
	 * directory, the page type picks a file under render/, and target chooses between a new screen
	 * and an in-place reload. Each successful open also sends two statistics records.
	 */
	@JavascriptInterface
	public void renderPage(String data) {
		try {
			Gson gson = new Gson();
			Map<String, String> argsMap = gson.fromJson(data,
					new TypeToken<HashMap<String, String>>() {
					}.getType());

			String target = argsMap.get("target");
			String dataId = argsMap.get("book_id");
			String pageType = argsMap.get("page_type");
			String getArgs = argsMap.get("get_args");
			String postArgs = argsMap.get("post_args");
			String orientation = argsMap.get("orientation");
			String disableBackKey = argsMap.get("disable_back_key");
			
			// need_refresh enables auto refresh only when it is "1"; a missing key or any other
			// value leaves it off.
			boolean needAutoRefresh = false;
			String keyForAutoRefresh = "need_refresh";
			if(argsMap.containsKey(keyForAutoRefresh)){
				String needAutoRefreshStr = argsMap.get("need_refresh");
				if(needAutoRefreshStr != null && needAutoRefreshStr.equalsIgnoreCase("1")){
					needAutoRefresh = true;
				}else{
					needAutoRefresh = false;
				}
			}
			
			String openAnimate = argsMap.get("open_animate");

			// Defaults: target "activity" and page type "index". After these defaults only an
			// empty book_id can stop the call, and it does so without telling the page.
			if (target == null || target.equals("")) {
				target = "activity";
			}
			if (pageType == null || pageType.equals("")) {
				pageType = "index";
			}
			
			if (target == null || target.equals("")
					|| dataId == null || dataId.equals("")) {
			} else {
				KnowledgeManager theKnowledgeManager = getKnowledgeManager();
				if (theKnowledgeManager != null) {
					String pagePath = theKnowledgeManager.getDataPathById(context, dataId);
					if (pagePath == null || pagePath.equals("")) {
						Log.d(TAG, "找不到对应HTML：" + dataId);
						Toast.makeText(context, "找不到页面:(", Toast.LENGTH_SHORT).show();
					} else {
						// For example a data path "/data/books/42" with page type "quiz" gives
						// "/data/books/42/render/quiz.html".
						String url = pagePath + "/" + "render" + "/" + pageType + ".html";
						
						// disable_back_key works like need_refresh: only "1" disables the Back
						// key.
						boolean shouldDisableBackKey = true;
						if (disableBackKey != null && disableBackKey.equalsIgnoreCase("1"))  {
							shouldDisableBackKey = true;
						} else {
							shouldDisableBackKey = false;
						}
						
						// The new screen gets an empty data_id but inherits this bridge's pageID;
						// get and post args travel in the bundle and come back through loadData.
						if (target.equalsIgnoreCase("activity")) {
							Intent intent = new Intent(this.context, CommonWebPageActivity.class);
							Bundle bundle = new Bundle();
							bundle.putString("orientation", orientation);
							bundle.putBoolean("auto_refresh", needAutoRefresh);
							bundle.putBoolean("disable_back_key", shouldDisableBackKey);
							bundle.putString("url", url);
							bundle.putString("data_id", "");
							bundle.putString("page_id", this.pageID);
							bundle.putString("get_args", getArgs);
							bundle.putString("post_args", postArgs);
							intent.putExtras(bundle);
							
							context.startActivity(intent);
							ActivityUtil.showActivityOpenAnimation(this.context, openAnimate);
						} else {
							// Any target other than "activity" reuses this view. The outside
							// handler is told the Back-key setting first, then url, pageID and the
							// args are replaced; dataId is left unchanged here, unlike in showURL.
							sendMessage(MSG_UPDATE_CUR_PAGE, "disable_system_back_key", shouldDisableBackKey);
							this.url = url;
							this.pageID = "";
							this.pageGetArgs = getArgs;
							this.pagePostArgs = postArgs;
							updateWebView();
						}
						
						try {
							// send statistics event to umeng
							Message msg = insideHandler.obtainMessage();
							// getData creates an empty bundle when the message has none, so the
							// values can be put in directly. The event is handled later on
							// insideHandler's thread.
							msg.what = MSG_SEND_STATISTICS;
							Bundle bundle = msg.getData();

							bundle.putString("event_name", "render_page");
							bundle.putString("book_id", dataId);
							bundle.putString("page_type", pageType);
							msg.setData(bundle);
							insideHandler.sendMessage(msg);
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						try {
							// send reading statistics
							StatisticsManager.sendStatisticsForReadBook(dataId, pageType);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same flow as renderPage, but the address comes straight from "url" instead of a book
	 * directory. The new page always starts with empty GET and POST args, and need_titlebar is
	 * passed on only for a new screen.
	 */
	@JavascriptInterface
	public void showURL(String data) {
		try {
			Gson gson = new Gson();
			Map<String, String> argsMap = gson.fromJson(data,
					new TypeToken<Map<String, String>>() {
					}.getType());

			String target = argsMap.get("target");
			String url = argsMap.get("url");
			String pageType = "";
			String getArgs = "";
			String postArgs = "";
			String orientation = argsMap.get("orientation");
			String disableBackKey = argsMap.get("disable_back_key");
			
			boolean needAutoRefresh = false;
			String keyForAutoRefresh = "need_refresh";
			if(argsMap.containsKey(keyForAutoRefresh)){
				String needAutoRefreshStr = argsMap.get(keyForAutoRefresh);
				if(needAutoRefreshStr != null && needAutoRefreshStr.equalsIgnoreCase("1")){
					needAutoRefresh = true;
				}else{
					needAutoRefresh = false;
				}
			}
		
			// need_titlebar follows the same rule as need_refresh: only "1" turns it on.
			boolean needTitleBar = false;
			String keyForTitleBar = "need_titlebar";
			if(argsMap.containsKey(keyForTitleBar)){
				String needAutoRefreshStr = argsMap.get(keyForTitleBar);
				if(needAutoRefreshStr != null && needAutoRefreshStr.equalsIgnoreCase("1")){
					needTitleBar = true;
				}else{
					needTitleBar = false;
				}
			}
			
			String openAnimate = argsMap.get("open_animate");

			if (target == null || target.equals("")) {
				target = "activity";
			}

			// A missing url or no knowledge manager ends the call silently; the manager is checked
			// even though it is not otherwise used here.
			if (target == null || target.equals("") 
					|| url == null || url.equals("")
					|| getKnowledgeManager() == null){
			} else {
				boolean shouldDisableBackKey = true;
				if (disableBackKey != null && disableBackKey.equalsIgnoreCase("1"))  {
					shouldDisableBackKey = true;
				} else {
					shouldDisableBackKey = false;
				}
				
				if (target.equalsIgnoreCase("activity")) {
					Intent intent = new Intent(this.context, CommonWebPageActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("orientation", orientation);
					bundle.putBoolean("auto_refresh", needAutoRefresh);
					bundle.putBoolean("need_titlebar", needTitleBar);
					bundle.putBoolean("disable_back_key", shouldDisableBackKey);
					bundle.putString("url", url);
					bundle.putString("data_id", "");
					bundle.putString("page_id", this.pageID);
					bundle.putString("get_args", getArgs);
					bundle.putString("post_args", postArgs);
					intent.putExtras(bundle);
					
					context.startActivity(intent);
					ActivityUtil.showActivityOpenAnimation(this.context, openAnimate);
				} else {
					// The in-place path also clears dataId, so getDataId returns "" after
					// navigating this way.
					sendMessage(MSG_UPDATE_CUR_PAGE, "disable_system_back_key", shouldDisableBackKey);
					this.url = url;
					this.dataId = "";
					this.pageID = "";
					this.pageGetArgs = getArgs;
					this.pagePostArgs = postArgs;
					updateWebView();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Needs both book_id and query_id. Missing input, no manager, an exception or an empty result
	 * all return "{}", so the page always gets parseable JSON.
	 */
	@JavascriptInterface
	public String getData(String data) {
		String ret = null;
		try {
			Gson gson = new Gson();
			Map<String, String> argsMap = gson.fromJson(data,
					new TypeToken<HashMap<String, String>>() {
					}.getType());

			String dataId = argsMap.get("book_id");
			String query_id = argsMap.get("query_id");
			if (dataId == null || dataId.equals("")
					|| query_id == null || query_id.equals("")) {
				ret = null;
			} else {
				KnowledgeManager theKnowledgeManager = getKnowledgeManager();

				if (theKnowledgeManager == null) {
					ret = null;
				} else {
					ret = theKnowledgeManager.getDataByIdAndQueryId(context,
							dataId, query_id);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			ret = null;
		}

		if (ret == null || ret.equals("")) {
			ret = "{}";
		}

		return ret;
	}
	
	/**
	 * Batch form of getData. Input maps caller keys to {"book_id","query_id"} objects, and the
	 * output maps the same keys to each result string, so {"a":{...},"b":{...}} gives
	 * {"a":"<json>","b":"{}"}. The results are JSON-encoded strings, which the page must parse a
	 * second time.
	 */
	@JavascriptInterface
	public String getBatchShitData(String data) {
		Map<String, String> dataMap = new HashMap<String, String>();
		// Input of two characters or fewer, such as "{}", skips parsing and returns "{}".
		if ((data != null) && (data.length() > 2)) {
			try {
				Gson gson = new Gson();
				Map<String, Map<String, String>> argsMap = gson.fromJson(data,
						new TypeToken<HashMap<String, Map<String, String>>>() {
						}.getType());
				
				if ((argsMap != null) && (argsMap.size() > 0)) {
					String ret = null;
					for (String key : argsMap.keySet()) {
						Map<String, String> queryMap = argsMap.get(key);
						
						ret = null;
						if ((queryMap != null) && (queryMap.size() > 0)) {
							String dataId = queryMap.get("book_id");
							String query_id = queryMap.get("query_id");

							if ((dataId == null || dataId.equals("")
									|| query_id == null || query_id.equals(""))) {
								ret = null;
							} else {
								KnowledgeManager theKnowledgeManager = getKnowledgeManager();

								if (theKnowledgeManager == null) {
									// Without a manager the loop stops, and keys handled before
									// that stay in the result.
									break;
								} else {
									ret = theKnowledgeManager.getDataByIdAndQueryId(context, dataId, query_id);
								}
							}
						}
						

						if (ret == null || ret.equals("")) {
							ret = "{}";
						}
						
						dataMap.put(key, ret);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Any exception discards partial results and returns "{}".
				dataMap = new HashMap<String, String>();
			}
		}
		
		return new Gson().toJson(dataMap);
	}

	@JavascriptInterface
	public boolean knowledgeDataInited() {
		boolean ret = false;
		KnowledgeManager theKnowledgeManager = getKnowledgeManager();

		if (theKnowledgeManager == null) {
			// Reports true when no manager exists, so the page does not wait for data that will
			// never load.
			ret = true;
		} else {
			ret = theKnowledgeManager.knowledgeDataInited(context);
		}

		return ret;
	}

	/**
	 * "1" when the download starts, "-1" when the manager refuses it, and "0" when there is no
	 * manager or an exception occurs.
	 */
	@JavascriptInterface
	public String startDownload(String dataId) {
		try {
			KnowledgeManager theKnowledgeManager = getKnowledgeManager();

			if (theKnowledgeManager == null) {
				return "0";
			} else {
				boolean isOK = theKnowledgeManager.startDownload(context , dataId , KnowledgeDataDef.DataType.DATA_TYPE_DATA_SOURCE);
				if (isOK) {
					return "1";
				} else {
					return "-1";
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return "0";
		}
	}

	@JavascriptInterface
	public String queryBookStatus(String data) {
		// "[]" is returned unchanged when there is no manager or the query throws.
		String ret = "[]";
		try {
			KnowledgeManager theKnowledgeManager = getKnowledgeManager();
			if (theKnowledgeManager != null) {
				if (downloadMode == DownloadMode.DOWNLOAD_MODE_NORMAL) {
					ret = theKnowledgeManager.queryBookStatus(context, data);
				} else {
					ret = theKnowledgeManager.queryBookStatus2(context, data);
				}
				Log.d("queryBookStatus", "[queryBookStatus()] bookIdsInJson: " + data + ", ret: " + ret);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Builds a JSON array of ten fixed entries numbered 1 to 10, each stamped with the current
	 * time in seconds as a string.
	 */
	@JavascriptInterface
	public String getSystemInfoList() {
		StringBuilder builder = new StringBuilder();
		builder.append("[");
		boolean isFirst = true;
		for (int i = 0; i < 10; i++) {
			try {
				StringBuilder jsonBuilder = new StringBuilder();
				jsonBuilder.append("{");
				jsonBuilder.append("\"title\":").append("\"")
						.append("消息标题" + (i + 1)).append("\"");
				jsonBuilder.append(",\"desc\":").append("\"")
						.append("消息简要描述").append("\"");
				jsonBuilder.append(",\"url\":").append("\"")
						.append("http://www.sohu.com").append("\"");
				jsonBuilder.append(",\"timestamp\":").append("\"")
						.append(new Date().getTime() / 1000).append("\"");
				jsonBuilder.append("}");

				if (isFirst) {
					isFirst = false;
				} else {
					builder.append(",");
				}
				builder.append(jsonBuilder);
			} catch (Exception e) {
				e.printStackTrace();
				break;
			}
		}
		builder.append("]");

		return builder.toString();
	}

	/**
	 * An empty or missing bookmark_id creates a new bookmark with a random UUID; otherwise the
	 * given id is saved again with updateTime set to now in seconds. Returns the id on success and
	 * "" on failure or bad input.
	 */
	@JavascriptInterface
	public String addBookmark(String data) {
		String ret = null;
		try {
			Gson gson = new Gson();
			Map<String, String> argsMap = gson.fromJson(data,
					new TypeToken<HashMap<String, String>>() {
					}.getType());

			String bookId = argsMap.get("book_id");
			String bookmarkId = argsMap.get("bookmark_id");
			String bookmarkName = argsMap.get("bookmark_name");
			String bookmarkContent = argsMap.get("bookmark_content");
			String targetId = argsMap.get("target_id");
			UserDataDef.BookmarkType bookmarkType = UserDataDef.BookmarkType.fromBookmarkTypeName(argsMap.get("type"));

			boolean isAdd = bookmarkId == null || bookmarkId.equals("");
			if (isAdd) {
				bookmarkId = UUID.randomUUID().toString();
			}

			Bookmark bookmark = new Bookmark();
			bookmark.bookId = bookId;
			bookmark.bookmarkId = bookmarkId;
			bookmark.bookmarkName = bookmarkName;
			bookmark.bookmarkContent = bookmarkContent;
			bookmark.targetId = targetId;
			bookmark.bookmarkType = bookmarkType;

			if (!isAdd) {
				bookmark.updateTime = new Date().getTime() / 1000;
			}
			boolean isOK = BookmarkManager.saveBookmark(context, bookmark);
			if (isOK) {
				ret = bookmarkId;
			} else {
				ret = "";
			}
		} catch (Exception e) {
			e.printStackTrace();
			ret = "";
		}
		return ret;
	}

	@JavascriptInterface
	public String removeBookmark(String data) {
		String ret = "1";
		try {
			Gson gson = new Gson();
			Map<String, String> argsMap = gson.fromJson(data,
					new TypeToken<HashMap<String, String>>() {
					}.getType());

			String bookId = argsMap.get("book_id");
			String bookmarkIdsStr = argsMap.get("bookmark_ids");
			// bookmark_ids holds a JSON array encoded as a string, because the outer map only
			// allows string values, so it is parsed a second time. For example
			// {"book_id":"b1","bookmark_ids":"[\"x\",\"y\"]"} deletes x and y.
			List<String> bookmarkIds = gson.fromJson(bookmarkIdsStr,
					new TypeToken<List<String>>() {
					}.getType());

			if (bookmarkIds != null && bookmarkIds.size() > 0) {
				for (String bookmarkId : bookmarkIds) {
					// The result of each deletion is ignored; "1" means only that nothing threw.
					BookmarkManager.deleteBookmark(context, bookId, bookmarkId);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			ret = "0";
		}
		return ret;
	}

	@JavascriptInterface
	public String updateBookmark(String data) {
		String ret = null;
		try {
			Gson gson = new Gson();
			Map<String, String> argsMap = gson.fromJson(data, new TypeToken<HashMap<String, String>>() {
			}.getType());
			String bookmarkId = argsMap.get("bookmark_id");
			// Without a bookmark_id this returns "" instead of creating a bookmark; with one it
			// hands the same data to addBookmark, which then updates.
			if (bookmarkId == null || bookmarkId.equals("")) {
				ret = "";
			} else {
				ret = addBookmark(data);
			}

		} catch (Exception e) {
			e.printStackTrace();
			ret = "";
		}
		return ret;
	}

	/**
	 * Returns a JSON array of Bookmark.toJson strings filtered by book, type and target. Any
	 * exception, including a null list, leaves whatever elements were already appended, and the
	 * array is still closed.
	 */
	@JavascriptInterface
	public String getBookmarkList(String data) {
		StringBuilder builder = new StringBuilder();
		builder.append("[");
		try {
			Gson gson = new Gson();
			Map<String, String> argsMap = gson.fromJson(data,
					new TypeToken<HashMap<String, String>>() {
					}.getType());

			String bookId = argsMap.get("book_id");
			String targetId = argsMap.get("target_id");
			String bookmarkTypeStr = argsMap.get("type");
			UserDataDef.BookmarkType bookmarkType = UserDataDef.BookmarkType.fromBookmarkTypeName(bookmarkTypeStr);

			List<Bookmark> bookmarks = BookmarkManager.queryBookmarks(context, bookId, null, bookmarkType, targetId);
			boolean isFirst = true;
			for (Bookmark bookmark : bookmarks) {
				if (bookmark != null) {
					String json = bookmark.toJson();
					if (json != null && !json.equals("")) {
						if (isFirst) {
							isFirst = false;
						} else {
							builder.append(",");
						}
						builder.append(json);
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		builder.append("]");

		return builder.toString();
	}

	/**
	 * Works like addBookmark: an empty collection_id gets a new UUID, and the id or "" is
	 * returned. Unlike bookmarks, no update time is set when an id is given.
	 */
	@JavascriptInterface
	public String addCollection(String data) {
		String ret = null;
		try {
			Gson gson = new Gson();
			Map<String, String> argsMap = gson.fromJson(data,
					new TypeToken<HashMap<String, String>>() {
					}.getType());

			String bookId = argsMap.get("book_id");
			String collectionId = argsMap.get("collection_id");
			String contentQueryId = argsMap.get("content_query_id");
			String collectionContent = argsMap.get("content");
			UserDataDef.CollectionType collectionType = UserDataDef.CollectionType.fromCollectionTypeName(argsMap.get("type"));
			String createTime = argsMap.get("create_time");

			boolean isAdd = collectionId == null || collectionId.equals("");
			if (isAdd) {
				collectionId = UUID.randomUUID().toString();
			}

			Collection collection = new Collection();
			collection.bookId = bookId;
			collection.collectionId = collectionId;
			collection.contentQueryId = contentQueryId;
			collection.collectionContent = collectionContent;
			collection.collectionType = collectionType;

			boolean isOK = CollectionManager.saveCollection(context, collection);
			if (isOK) {
				ret = collectionId;
			} else {
				ret = "";
			}
		} catch (Exception e) {
			e.printStackTrace();
			ret = "";
		}

		return ret;
	}

	@JavascriptInterface
	public String removeCollectionList(String data) {
		String ret = "1";
		try {
			Gson gson = new Gson();
			Map<String, String> argsMap = gson.fromJson(data,
					new TypeToken<HashMap<String, String>>() {
					}.getType());

			String bookId = argsMap.get("book_id");
			String contentQueryIdsStr = argsMap.get("query_ids");
			// query_ids is a JSON array encoded as a string, parsed a second time; each entry
			// deletes matching collections by content query id with no collection id filter.
			List<String> contentQueryIds = gson.fromJson(contentQueryIdsStr,
					new TypeToken<List<String>>() {
					}.getType());
			if (contentQueryIds != null && contentQueryIds.size() > 0) {
				for (String contentQueryId : contentQueryIds) {
					CollectionManager.deleteCollection(context, bookId, null,
							contentQueryId);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			ret = "0";
		}
		return ret;
	}

	@JavascriptInterface
	public String getCollectionList(String data) {
		StringBuilder builder = new StringBuilder();
		builder.append("[");
		try {
			Gson gson = new Gson();
			Map<String, String> argsMap = gson.fromJson(data,
					new TypeToken<HashMap<String, String>>() {
					}.getType());

			String bookId = argsMap.get("book_id");
			String collectionId = argsMap.get("collection_id");
			String contentQueryIds = argsMap.get("query_ids");
			UserDataDef.CollectionType collectionType = UserDataDef.CollectionType.fromCollectionTypeName(argsMap.get("type"));

			List<Collection> allCollections = new LinkedList<Collection>();

			// With query_ids, one query runs per id and the results are merged, and contains
			// (which relies on Collection's equals) drops duplicates across queries. Without
			// query_ids, one query runs with a null content id.
			if (contentQueryIds != null && !contentQueryIds.equals("")) {
				String[] contentQueryIdArray = gson.fromJson(contentQueryIds,
						String[].class);
				if (contentQueryIdArray == null || contentQueryIdArray.length <= 0) {
				} else {
					for (String contentQueryId : contentQueryIdArray) {
						List<Collection> collections = CollectionManager.queryCollections(context, bookId, collectionId, collectionType, contentQueryId);
						if (collections != null && collections.size() > 0) {
							for (Collection collection : collections) {
								if (collection != null && !allCollections.contains(collection)) {
									allCollections.add(collection);
								}
							}
						}
					}
				}
			} else {
				allCollections = CollectionManager.queryCollections(context, bookId, collectionId, collectionType, null);
			}

			boolean isFirst = true;
			for (Collection collection : allCollections) {
				if (collection != null) {
					String json = collection.toJson();
					if (json != null && !json.equals("")) {
						if (isFirst) {
							isFirst = false;
						} else {
							builder.append(",");
						}

						builder.append(json);
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		builder.append("]");

		return builder.toString();
	}

	@JavascriptInterface
	public String getUserData(String data) {
		// The four user-data calls pass the page's JSON straight to UserDataManager; the setters
		// turn its boolean into "1" or "0".
		return UserDataManager.getUserData(this.context, data);
	}
	
	@JavascriptInterface
	public String getBatchUserData(String data) {
		return UserDataManager.getBatchUserData(this.context, data);
	}

	@JavascriptInterface
	public String setUserData(String data) {
		boolean isOK = UserDataManager.setUserData(this.context, data);
		return isOK ? "1" : "0";
	}

	@JavascriptInterface
	public String deleteUserData(String data) {
		boolean isOK = UserDataManager.deleteUserData(this.context, data);
		return isOK ? "1" : "0";
	}

	/**
	 * data must be a JSON object: null or invalid data throws before the intent is built,
	 * returning "0" and opening nothing.
	 */
	@JavascriptInterface
	public String startQRCodeScan(String data) {
		String ret = "1";
		try {
			Gson gson = new Gson();
			Map<String, String> argsMap = gson.fromJson(data,
					new TypeToken<HashMap<String, String>>() {
					}.getType());
			String openAnimate = argsMap.get("open_animate");
			Intent intent = new Intent(this.context, QRCodeScanActivity.class);
			context.startActivity(intent);
			ActivityUtil.showActivityOpenAnimation(this.context, openAnimate);
		} catch (Exception e) {
			e.printStackTrace();
			ret = "0";
		}

		return ret;
	}

	@JavascriptInterface
	public String startQRCodeScan(String data, final String callback) {
		// The callback argument is ignored; the form exists so pages passing a callback still
		// reach the same scan.
		return startQRCodeScan(data);
	}

	@JavascriptInterface
	public String openCam(String data, String callback) {
		try {
			String ret = "1";
			// Returns "1" when no QA manager exists, and "0" only when openCamera fails or throws;
			// openAlbum below follows the same pattern and also ignores its callback.
			QAManager theQAManager = getQAManager();

			if (theQAManager != null) {
				boolean isOK = theQAManager.openCamera(data);
				if (isOK) {
					ret = "1";
				} else {
					ret = "0";
				}
			}

			return ret;
		} catch (Exception e) {
			e.printStackTrace();
			return "0";
		}
	}

	@JavascriptInterface
	public String openAlbum(String data, String callback) {
		try {
			String ret = "1";
			QAManager theQAManager = getQAManager();

			if (theQAManager != null) {
				boolean isOK = theQAManager.openAlbum(data);
				if (isOK) {
					ret = "1";
				} else {
					ret = "0";
				}
			}

			return ret;
		} catch (Exception e) {
			e.printStackTrace();
			return "0";
		}
	}

	@JavascriptInterface
	@SuppressLint("NewApi")
	public String uploadImage(String data, final String callback) {
		final String finalData = data;

		// "1" means only that the task was queued; parsing and the upload run later on a
		// background thread, and failures there are only printed, never returned to the page.
		String ret = "1";
		try {
			// AsyncTask.execute(Runnable) uses the serial executor, so uploads run one after
			// another.
			AsyncTask.execute(new Runnable() {

				@Override
				public void run() {
					try {
						Gson gson = new Gson();
						Map<String, String> argsMap = gson.fromJson(finalData,
								new TypeToken<HashMap<String, String>>() {
								}.getType());
						String callId = argsMap.get("call_id");
						String uploadToken = argsMap.get("token");

						QAManager theQAManager = getQAManager();
						if (theQAManager != null) {
							theQAManager.uploadImage(callId, uploadToken);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
			ret = "0";
		}

		return ret;
	}

	@JavascriptInterface
	public String setAndroidKeyStatus(String data) {
		String ret = "1";
		try {
			Gson gson = new Gson();
			Map<String, String> argsMap = gson.fromJson(data,
					new TypeToken<HashMap<String, String>>() {
					}.getType());
			if (argsMap != null && argsMap.size() > 0) {
				// The map is forwarded to the outside handler as bundle strings. "1" is returned
				// even when no handler is set, because sendMessage's result is ignored.
				sendMessage(MSG_CAN_HANDLE_KEY_EVENT, argsMap);
			} else {
				ret = "0";
			}
		} catch (Exception e) {
			e.printStackTrace();
			ret = "0";
		}

		return ret;
	}

	@JavascriptInterface
	public String checkDataUpdate(String data) {
		try {
			String ret = "1";
			// Empty input and the string "undefined", which arrives when the page passes nothing,
			// are both turned into null before the manager is asked.
			if (data == null || data.equals("")) {
				data = null;
			} else if (data.equalsIgnoreCase("undefined")) {
				data = null;
			}

			KnowledgeManager theKnowledgeManager = getKnowledgeManager();
			
			if (theKnowledgeManager == null) {
				ret = "0";
			} else {
				theKnowledgeManager.checkDataUpdate(context, data, null);
			}
			return ret;
		} catch (Exception e) {
			e.printStackTrace();
			return "0";
		}
	}

	/**
	 * Returns {"has_update":"1"} or {"has_update":"0"}, or an empty string if anything throws.
	 */
	@JavascriptInterface
	public String checkAppUpdate() {

		StringBuilder builder = new StringBuilder();

		try {
			builder.append("{");

			boolean hasUpdate = false;

			// When the device supports the app's own update agent, hasUpdate reflects a real check
			// and forceUpdate runs at once; the trigger is recorded just after.
			if (DeviceUtil.canUseSamaUpdate(context)) {
				UpdateAgent.setUpdateAutoPopup(true);
				hasUpdate = UpdateAgent.hasUpdate(context, false);
				if (hasUpdate) {
						UpdateAgent.forceUpdate(context);
						UpdateAgent.trigger = Def.Statistics.AppUpgradeTrigger.WEB_INTERFACE;
				}				
			} else {
				// In the Umeng path hasUpdate is never set, so the page always gets "0"; the
				// outcome shows only through the update dialog and the statistics listeners below.
				UmengUpdateAgent.setUpdateOnlyWifi(false);
				UmengUpdateAgent.setDialogListener(new UmengDialogButtonListener() {
					@Override
					public void onClick(int status) {
						// Only statuses 7 and 6 are recorded; other button statuses send nothing.
						switch (status) {
						case 7:
							// 忽略版本
							StatisticsManager
									.sendStatisticsForAppUpgrade(
											Def.Statistics.AppUpgradeTrigger.WEB_INTERFACE,
											Def.Statistics.AppUpgradeMethod.UMENG,
											Def.Statistics.AppUpgradeState.IGNORE,
											"");
							break;
						case 6:
							// 稍后再说
							StatisticsManager
									.sendStatisticsForAppUpgrade(
											Def.Statistics.AppUpgradeTrigger.WEB_INTERFACE,
											Def.Statistics.AppUpgradeMethod.UMENG,
											Def.Statistics.AppUpgradeState.LATER,
											"");
							break;
						default:
							break;
						}
					}
				});
				UmengUpdateAgent.setDownloadListener(new UmengDownloadListener() {

					@Override
					public void OnDownloadUpdate(int percent) {
					}

					@Override
					public void OnDownloadStart() {
						// 开始下载
						StatisticsManager.sendStatisticsForAppUpgrade(
								Def.Statistics.AppUpgradeTrigger.WEB_INTERFACE,
								Def.Statistics.AppUpgradeMethod.UMENG,
								Def.Statistics.AppUpgradeState.START,
								"");
					}

					@Override
					public void OnDownloadEnd(int status, String filePath) {
						// Only status 1 and status 0 are recorded; any other end status sends
						// nothing.
						if (status == 1) {
							// 下载成功
							StatisticsManager
									.sendStatisticsForAppUpgrade(
											Def.Statistics.AppUpgradeTrigger.WEB_INTERFACE,
											Def.Statistics.AppUpgradeMethod.UMENG,
											Def.Statistics.AppUpgradeState.SUCC,
											"");
						} else if (status == 0) {
							// 下载失败
							StatisticsManager
									.sendStatisticsForAppUpgrade(
											Def.Statistics.AppUpgradeTrigger.WEB_INTERFACE,
											Def.Statistics.AppUpgradeMethod.UMENG,
											Def.Statistics.AppUpgradeState.FAIL,
											"");
						}

					}

				});
				// 关闭差量更新
				UmengUpdateAgent.setDeltaUpdate(false);
				UmengUpdateAgent.forceUpdate(context);
			}

			builder.append("\"has_update\":")
					.append("\"")
					.append(hasUpdate ? "1" : "0").append("\"");
			builder.append("}");
		} catch (Exception e) {
			e.printStackTrace();

			builder = new StringBuilder();
		}

		return builder.toString();
	}

	/**
	 * No-op without a context or with an empty URL; otherwise starts the full-screen player with
	 * the URL as given.
	 */
	@JavascriptInterface
	public void playVideo(String url) {
		if(context == null){
			return;
		}

		if(url == null || url.equals("")){
			return;
		}
		
		try {
			Intent intent = new Intent(context, FullScreenVideoActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("video_url", url);
			intent.putExtras(bundle);
			context.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Also passes the page's id as video_id along with the URL; a null or empty body, or one that
	 * parses to null, does nothing.
	 */
	@JavascriptInterface
	public void playVideoWithCache(String jsonBody) {
		if (jsonBody == null || jsonBody.isEmpty()) return;
		Gson gson = new Gson();
		Map<String, String> kv = gson.fromJson(jsonBody,
				new TypeToken<Map<String, String>>() {
				}.getType());
		if (kv == null) return;

		String url = kv.get("video_url");
		String id = kv.get("id");
		Intent intent = new Intent(context, FullScreenVideoActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("video_url", url);
		bundle.putString("video_id", id);
		intent.putExtras(bundle);
		context.startActivity(intent);
	}
	
	/**
	 * Stores every key with a non-null value in the user_preference file. Empty input or an empty
	 * map returns "1" with nothing stored, and any exception returns "0".
	 */
	@JavascriptInterface
	public String setGlobalData(String data) {
		String ret = "1";

		try {
			if (data == null || data.equals("")) {
				ret = "1";
			} else {
				Gson gson = new Gson();
				Map<String, String> argsMap = gson.fromJson(data,
						new TypeToken<HashMap<String, String>>() {
						}.getType());
				if (argsMap == null || argsMap.size() <= 0) {
					ret = "1";
				} else {
					SharedPreferences sp = context.getSharedPreferences(
							"user_preference",
							Context.MODE_PRIVATE);
					SharedPreferences.Editor edit = sp.edit();
					boolean shouldSendBroadcast = false;
					for (String key : argsMap.keySet()) {
						if (key != null && !key.equals("")) {
							String value = argsMap.get(key);
							if (value != null) {
								edit.putString(key, value);
								// A render-mode change is broadcast after saving, so other screens
								// can react to it.
								if (key.equals("render-mode")) {
									shouldSendBroadcast = true;
								}
							}
						}
					}
					// commit is synchronous, so the broadcast below is sent only after the new
					// values are on disk.
					edit.commit();
					if (shouldSendBroadcast) {
						Intent intent = new Intent(MainTabActivity.broadcastActionForRenderMode);
						context.sendBroadcast(intent);
					}
				}
			}
		} catch (Exception e) {
			ret = "0";
		}

		return ret;
	}

	/**
	 * Takes a JSON array of keys and returns an object with the stored values; keys that are not
	 * stored are left out. For example ["a","b"] with only a stored as "1" gives {"a":"1"}. Keys
	 * and values pass through gson.toJson, so quotes are escaped.
	 */
	@JavascriptInterface
	public String getGlobalData(String data) {
		StringBuilder builder = new StringBuilder();
		builder.append("{");

		if ((data != null) && (!data.equals("")) && (data.length() >= 2)) {
			try {
				Gson gson = new Gson();
				String[] keys = gson.fromJson(data, String[].class);
				SharedPreferences sp = context.getSharedPreferences(
						"user_preference",
						Context.MODE_PRIVATE);

				boolean isFirst = true;
				for (String key : keys) {
					if (key != null && !key.equals("")) {
						String value = sp.getString(key, null);
						if (value != null) {
							if (isFirst) {
								isFirst = false;
							} else {
								builder.append(", ");
							}

							builder.append(gson.toJson(key)).append(":")
									.append(gson.toJson(value));
						}
					}
				}

			} catch (Exception e) {
				e.printStackTrace();

				builder = new StringBuilder();
				builder.append("{");
			}
		}

		builder.append("}");

		return builder.toString();
	}

	@JavascriptInterface
	public String getGetData() {
		// Returns the args last set by the constructor, loadData, a setter or an in-place
		// navigation; showURL sets them to "".
		return this.pageGetArgs;
	}

	@JavascriptInterface
	public String getPostData() {
		return this.pagePostArgs;
	}
	
	@JavascriptInterface
	public String canFixedHeightBoxScroll() {
		// "1" from API 14 on, otherwise "0"; the answer depends only on the OS version.
		return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH ? "1" : "0";
	}

	/**
	 * Starts the personal-center screen directly, while goUserSettingPage only asks the outside
	 * handler to switch tabs.
	 */
	@JavascriptInterface
	public void showUserCenterPage() {
		try {
			Intent intent = new Intent(this.context, PersonalCenterActivity.class);
			context.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns {} when no user is stored or the lookup throws. The avatar is always the bundled
	 * default image, and values go through gson.toJson, so a null field appears as JSON null.
	 */
	@JavascriptInterface
	public String getCurUserInfo() {
		StringBuilder builder = new StringBuilder();
		builder.append("{");
		try {
			UserInfo curUserInfo = UserManager.getInstance(context).getCurUser(
					context);

			if (curUserInfo != null) {
				Gson gson = new Gson();
				builder.append("\"user_name\":").append(gson.toJson(curUserInfo.username));
				builder.append(",")
						.append("\"avatar_src\":")
						.append("\"")
						.append("file:///android_asset/default_pages/avatar_default.png")
						.append("\"");
				builder.append(",").append("\"balance\":").append(gson.toJson(curUserInfo.balance));
				
				builder.append(",").append("\"mobile\":").append(gson.toJson(curUserInfo.mobile));
			}

		} catch (Exception e) {
			e.printStackTrace();

		}
		builder.append("}");

		return builder.toString();
	}

	@JavascriptInterface
	public String setCurUserInfo(String data) {
		String ret = "1";

		try {
			Gson gson = new Gson();
			Map<String, String> argsMap = gson.fromJson(data,
					new TypeToken<HashMap<String, String>>() {
					}.getType());

			String userId = argsMap.get("user_id");
			String userName = argsMap.get("user_name");
			String balance = argsMap.get("balance");
			String mobile = argsMap.get("mobile");
			String sessionId = argsMap.get("session_id");

			// Refused with "0" when user_id is missing or the page shown is not an own page.
			if (userId == null || userId.equals("") || !isOwnPage()) {
				ret = "0";
			} else {
				UserInfo curUserInfo = UserManager.getInstance(context)
						.getCurUser(context);
				// Fields are merged into the stored user: user_id is always replaced, while name,
				// balance and mobile change only when the page sends a non-empty value.
				if (curUserInfo == null) {
					curUserInfo = new UserInfo();
				}

				curUserInfo.userId = userId;

				if (userName != null && !userName.equals("")) {
					curUserInfo.username = userName;
				}

				if (balance != null && !balance.equals("")) {
					curUserInfo.balance = balance;
				}
				
				if (mobile != null && !mobile.equals("")) {
					curUserInfo.mobile = mobile;
				}

				UserManager.getInstance(context).setCurUser(context,
						curUserInfo);
				
				// A non-empty session id is saved as a cookie in PreferencesCookieStore, so later
				// native requests can send it.
				if (sessionId != null && !sessionId.equals("")) {
					PreferencesCookieStore preferencesCookieStore = new PreferencesCookieStore(context);
					preferencesCookieStore.addCookie(new BasicClientCookie(
							"ZAXUESID", sessionId));
				}
				// Registration and the feedback contact are refreshed after the user has been
				// saved, so both see the new user; curUserLogout repeats them after clearing.
				XinGeUtil.registerXG(context);
				FeedbackHelper.updateContact(this.context, null);
				Log.d("valdelio.cookie", "[WebAppInterface::setCurUserInfo()] sessionId set: " + (sessionId != null && !sessionId.equals("")) + ", url: " + this.url);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}

	@JavascriptInterface
	public String curUserLogout() {
		// Always "1"; a failure while clearing is only printed.
		String ret = "1";

		try {
			UserManager.getInstance(context).setCurUser(context, null);
			XinGeUtil.registerXG(context);
			FeedbackHelper.updateContact(this.context, null);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}

	private void tryGotoUserInfoViaWeb() {
		String title = "提示";
		boolean canContinue = false;
		boolean isOperatorNetwork = false;

		// 0: offline, 1: wap, 2: 2g, 3: 3g, 4: wifi
		int ret = DeviceUtil.getNetworkType(context);
		// Network types 1 to 3 ask for confirmation before continuing, 4 continues directly, 0
		// shows the network-status screen, and any other value does nothing.
		switch (ret) {
		case 0:
			canContinue = false;
			showNetworkStatusActivity("网络不给力\n请检查网络连接后重试");
			break;
		case 1:
		case 2:
		case 3:
			canContinue = true;
			isOperatorNetwork = true;
			break;
		case 4:
			canContinue = true;
			break;
		default:
			break;
		}
		if (canContinue) {
			if (isOperatorNetwork) {
				new AlertDialog.Builder(context)
						.setTitle(title)
						.setMessage("亲, 你正在使用无线网络哟, 要继续吗?")
						.setIcon(android.R.drawable.ic_dialog_info)
						.setPositiveButton("继续",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										gotoUserInfoViaWeb();
									}
								})
						.setNegativeButton("不, 谢谢",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {

									}
								}).show();
			} else {
				gotoUserInfoViaWeb();
			}
		}
	}

	/**
	 * Opens a fixed page on the app's own HTTPS site in a new CommonWebPageActivity.
	 */
	private void gotoUserInfoViaWeb() {
		Intent intent = new Intent(context, CommonWebPageActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString(
				"url",
				"https://www.app-host.example/index.php?c=passportctrl&m=show_userinfo_page&back_to_app=1&fr=user_center");
		intent.putExtras(bundle);
		context.startActivity(intent);
	}

	/**
	 * Same network check and confirmation as tryGotoUserInfoViaWeb, ending in the QR scanner
	 * instead.
	 */
	private void tryGotoQRCodeScanActivity() {
		String title = "提示";
		boolean canContinue = false;
		boolean isOperatorNetwork = false;

		// 0: offline, 1: wap, 2: 2g, 3: 3g, 4: wifi
		int ret = DeviceUtil.getNetworkType(context);
		switch (ret) {
		case 0:
			canContinue = false;
			showNetworkStatusActivity("网络不给力\n请检查网络连接后重试");
			break;
		case 1:
		case 2:
		case 3:
			canContinue = true;
			isOperatorNetwork = true;
			break;
		case 4:
			canContinue = true;
			break;
		default:
			break;
		}
		if (canContinue) {
			if (isOperatorNetwork) {
				new AlertDialog.Builder(context)
						.setTitle(title)
						.setMessage("亲, 你正在使用无线网络哟, 要继续吗?")
						.setIcon(android.R.drawable.ic_dialog_info)
						.setPositiveButton("继续",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										gotoQRCodeScanActivity();
									}
								})
						.setNegativeButton("不, 谢谢",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {

									}
								}).show();
			} else {
				gotoQRCodeScanActivity();
			}
		}
	}

	private void gotoQRCodeScanActivity() {
		Intent intent = new Intent(context, QRCodeScanActivity.class);
		context.startActivity(intent);
	}

	private void gotoFeedbackActivity() {
		Intent intent = new Intent();
		intent.setClass(context, CustomFeedbackActivity.class);
		context.startActivity(intent);
	}

	/**
	 * Recharge, settings, validation and notification each open one fixed page in a new
	 * CommonWebPageActivity, the settings and notification pages from bundled assets.
	 */
	private void gotoRecharge() {
		if (context != null) {
			Intent intent = new Intent(context, CommonWebPageActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("url",
					"https://www.app-host.example/index.php?c=salectrl&m=show_recharge_page&fr=user_center");
			intent.putExtras(bundle);
			context.startActivity(intent);
		}
	}

	private void gotoSettings() {
		if (context != null) {
			Intent intent = new Intent(context, CommonWebPageActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("url",
					"file:///android_asset/default_pages/bookshelf/setting.html");
			intent.putExtras(bundle);
			context.startActivity(intent);
		}
	}

	private void gotoAbout() {
		if (context != null) {
			Intent intent = new Intent(context, AboutActivity.class);
			context.startActivity(intent);
		}
	}

	private void gotoValidation() {
		if (context != null) {
			Intent intent = new Intent(context, CommonWebPageActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString(
					"url",
					"https://www.app-host.example/index.php?c=salectrl&m=show_verify_card_page&fr=user_center");
			intent.putExtras(bundle);
			context.startActivity(intent);
		}
	}

	private void gotoNotification() {
		if (context != null) {
			Intent intent = new Intent(context, CommonWebPageActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("url",
					"file:///android_asset/default_pages/bookshelf/system_info.html");
			intent.putExtras(bundle);
			context.startActivity(intent);
		}
	}

	@JavascriptInterface
	public void voteForZaxue() {
		// Opens the app's store listing through a market: URI; if no app handles it, a short toast
		// is shown instead.
		Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
		Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
		try {
			context.startActivity(goToMarket);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(context, "Couldn't launch the market!",
					Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns "name-code", for example "2.1.0-35"; a null name gives "-35", and an exception gives
	 * "".
	 */
	@JavascriptInterface
	public String getAppVersion() {
		try {
			StringBuilder builder = new StringBuilder();
			String curAppVersionName = DeviceUtil.getAppVersionName(context);
			int curAppVersionCode = DeviceUtil.getAppVersionCode(context);

			if (curAppVersionName == null) {
				curAppVersionName = "";
			}
			builder.append(curAppVersionName).append("-")
					.append(curAppVersionCode);

			return builder.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	@JavascriptInterface
	public String getNetworkType() {
		StringBuilder builder = new StringBuilder();

		try {
			builder.append("{");
			String networkTypeStr = "offline";
			int networkType = DeviceUtil.getNetworkType(context);
			// Uses the same codes as tryGotoUserInfoViaWeb; an unknown code keeps "offline". If
			// getNetworkType throws, only "{" has been appended, and that is returned.
			switch (networkType) {
			case 0:
				networkTypeStr = "offline";
				break;
			case 1:
				networkTypeStr = "wap";
				break;
			case 2:
				networkTypeStr = "2g";
				break;
			case 3:
				networkTypeStr = "3g";
				break;
			case 4:
				networkTypeStr = "wifi";
				break;
			}
			builder.append("\"network_status\":").append("\"")
					.append(networkTypeStr).append("\"");
			builder.append("}");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return builder.toString();
	}

	private void showNetworkStatusActivity(String message) {
		Intent intent = new Intent(context, NetworkStatusActivity.class);
		intent.putExtra("message", message);
		context.startActivity(intent);
	}

	/**
	 * Runs a GET for own pages only. The expected form is
	 * {"url":{"gson_fix":"..."},"header":{...}}, with the URL wrapped so that everything parses as
	 * a map of string maps. Empty input or a missing url gives an empty WebResponse, a refused
	 * page or an exception gives status "-1", and the result is always serialized to JSON.
	 */
	@JavascriptInterface
	public String httpGet(String data) {
		WebResponse webResponse = null;
		if (!isOwnPage()) {
			webResponse = failedResponse("not allowed for this page");
		} else if ((data != null) && (!data.trim().equals(""))) {
			try {
				Gson gson = new Gson();
				Map<String, Map<String, String>> argsMap = gson.fromJson(data,
						new TypeToken<HashMap<String, Map<String, String>>>() {
						}.getType());
				if ((argsMap != null) && (argsMap.size() > 0)) {
					Map<String, String> urlMap = argsMap.get("url");
					if ((urlMap != null) && (urlMap.size() > 0)) {
						String url = urlMap.get("gson_fix");
						Map<String, String> headers = argsMap.get("header");

						webResponse = WebUtil.httpGetForJS(url, headers);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();

				webResponse = failedResponse(e.getLocalizedMessage());
			}
		}
		if (webResponse == null) {
			webResponse = new WebResponse();
		}

		return new Gson().toJson(webResponse);
	}

	/**
	 * Same gate and format as httpGet, plus a "body" map that becomes form parameters; a missing
	 * or empty body fails with "invalid body" before any request.
	 */
	@JavascriptInterface
	public String httpPost(String data) {
		WebResponse webResponse = null;
		if (!isOwnPage()) {
			webResponse = failedResponse("not allowed for this page");
		} else if ((data != null) && (!data.trim().equals(""))) {
			try {
				Gson gson = new Gson();
				Map<String, Map<String, String>> argsMap = gson.fromJson(data,
						new TypeToken<HashMap<String, Map<String, String>>>() {
						}.getType());
				if ((argsMap != null) && (argsMap.size() > 0)) {
					Map<String, String> urlMap = argsMap.get("url");
					if ((urlMap != null) && (urlMap.size() > 0)) {
						String url = urlMap.get("gson_fix");
						Map<String, String> headers = argsMap.get("header");

						Map<String, String> body = argsMap.get("body");
						if ((body != null) && (body.size() > 0)) {
							List<NameValuePair> params = new LinkedList<NameValuePair>();
							for (String key : body.keySet()) {
								String value = body.get(key);
								params.add(new BasicNameValuePair(key, value));
							}
							webResponse = WebUtil.httpPostForJS(url, headers,
									params);
						} else {
							webResponse = failedResponse("invalid body");
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();

				webResponse = failedResponse(e.getLocalizedMessage());
			}
		}
		if (webResponse == null) {
			webResponse = new WebResponse();
		}

		return new Gson().toJson(webResponse);
	}

	/** Whether the address is a local page or a page of the app's own sites. */
	static boolean isOwnUrl(String url) {
		// file: URLs always pass. http and https pass when the host equals a listed domain or ends
		// in a dot followed by one, so a subdomain matches but a host that only ends with the same
		// letters does not. Any other scheme, and null input or a null host, fail.
		if (url == null) {
			return false;
		}
		Uri uri = Uri.parse(url);
		String scheme = uri.getScheme();
		if ("file".equals(scheme)) {
			return true;
		}
		String host = uri.getHost();
		if (host == null || !("http".equals(scheme) || "https".equals(scheme))) {
			return false;
		}
		for (String domain : OWN_DOMAINS) {
			if (host.equals(domain) || host.endsWith("." + domain)) {
				return true;
			}
		}
		return false;
	}

	private boolean isOwnPage() {
		// Prefers the address of the page that started last, and falls back to url before any page
		// has started.
		return isOwnUrl(pageUrl != null ? pageUrl : url);
	}

	/** A failed request's answer to the page. */
	private static WebResponse failedResponse(String message) {
		// Status "-1" marks failure for the page; the other fields keep WebResponse's defaults.
		WebResponse webResponse = new WebResponse();
		webResponse.status = "-1";
		webResponse.message = message;
		return webResponse;
	}

	@JavascriptInterface
	public String openUrlInBrowser(String url) {
		// Hands any URI to the system with ACTION_VIEW; a null URL or no handling app returns "0".
		// CustomWebViewClient uses it for links outside the app's sites.
		String ret = "1";
		try {
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			context.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
			ret = "0";
		}
		return ret;
	}

	@JavascriptInterface
	public String isTesting() {
		String ret = "0";
		// The check compares two constant strings, so this returns the same answer on every call.
		try {
			if ("http://www.app-host.example/"
					.startsWith("http://test")) {
				ret = "1";
			} else {
				ret = "0";
			}

		} catch (Exception e) {
			e.printStackTrace();
			ret = "0";
		}
		return ret;
	}

	@JavascriptInterface
	public void showTestPage() {
		try {
			Intent intent = new Intent(context, TestActivity.class);
			context.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Any dialog already showing is dismissed, so a new one always starts its own timeout of 2000
	 * instead of stacking.
	 */
	private void showProgressDialog() {
		try {
			if (isProgressDialogEnabled()) {
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				if (progressDialog == null) {
					progressDialog = new CommonProgressDialog(context);
				}
				progressDialog.showWithTimeout(2000);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void hideProgressDialog() {
		try {
			if (isProgressDialogEnabled()) {
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean isProgressDialogEnabled() {
		return progressDialogEnabled;
	}

	public void setProgressDialogEnabled(boolean progressDialogEnabled) {
		this.progressDialogEnabled = progressDialogEnabled;
	}

	@JavascriptInterface
	public String saveOfflineResource(String data) {
		boolean isOK = OfflineResourceManager.saveOfflineResourceAndDownload(context, data, true);
		return isOK ? "1" : "0";
	}

	@JavascriptInterface
	public String queryOfflineResource(String data) {
		return OfflineResourceManager.queryOfflineResource(context, data);
	}

	@JavascriptInterface
	public String getDeviceInfo() {
		// Divides twice by 1024, so a value of 3,221,225,472 becomes 3072; the number is returned
		// as a JSON string.
		long remainROM = DeviceUtil.getDeviceSpace().externalAvailSize / 1024 / 1024;

		return "{\"remain_rom\":" + "\"" + remainROM + "\"}";
	}
	
	@JavascriptInterface
	public String viewPDF(String data) {
		// Opens only when the context is an Activity, and returns "1" either way.
		if(this.context instanceof Activity){
			OfflineResourceManager.viewPDF(App.getInstance(), (Activity) this.context, data);
		}
		return "1";
	}
	
	@JavascriptInterface
	public String downloadApk(String data) {
		String ret = "0";
		try {
			// Requires an ApkUtil set through setApkUtil and an own page. "1" means only that a
			// non-empty apk_url was handed to ApkUtil; apk_name is read but not used.
			if (this.apkUtil != null && isOwnPage()) {
				Gson gson = new Gson();
				Map<String, String> argsMap = gson.fromJson(data,
						new TypeToken<HashMap<String, String>>() {
						}.getType());
				
				String apkName = argsMap.get("apk_name");
				String apkUrl = argsMap.get("apk_url");
				String apkFilename = argsMap.get("apk_filename");
				
				if (apkUrl != null && apkUrl.length() > 0) {
					this.apkUtil.downloadApk(context, apkUrl, apkFilename);
					
					ret = "1";
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * NORMAL uses fetchBookToLocal and queryBookStatus; TEMP uses getOneBook and queryBookStatus2.
	 */
	enum DownloadMode {
		DOWNLOAD_MODE_NORMAL, DOWNLOAD_MODE_TEMP
	}

	/**
	 * Keeps navigation inside the app's sites, records each page's address for isOwnPage, sets the
	 * app cookies before every load, and replaces failed loads with the bundled error page.
	 */
	class CustomWebViewClient extends NoLeakingWebViewClient {

		public CustomWebViewClient(Activity activity) {
			super(activity);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Another site opens in the browser, away from the bridge.
			if (isOwnUrl(url)) {
				view.loadUrl(url);
			} else {
				openUrlInBrowser(url);
			}
			// Always returns true: own URLs are loaded by this view, and every other URL goes to
			// an external app.
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Log.d(TAG, "[onPageStarted] " + url);
			// pageUrl is set first, so the gated bridge calls judge the new page from the moment
			// it starts, even if the cookie setup below throws.
			pageUrl = url;
			try {
				AppInfo.zaxueDeviceId(context);
				AppInfo.channel(context);
				
				// Each cookie is set for the loading URL with a domain attribute naming the app's
				// main host.
				String domain = "app-host.example";
				CookieManager cookieManager = CookieManager.getInstance();

				String tag1Str = WebUtil.cookieStrForZaxueTag1();
				// The tag cookie is skipped when WebUtil gives nothing; the other cookies are
				// always set.
				if (tag1Str != null && tag1Str.length() > 0) {
					String appNameString = tag1Str + "; domain=" + domain;
					cookieManager.setCookie(url, appNameString);
				}
				
				String zaxueDidString = WebUtil.cookieStrForZaxueDeviceId() + "; domain=" + domain;
				cookieManager.setCookie(url, zaxueDidString);
				
				String appNameString = WebUtil.cookieStrForAppName() + "; domain=" + domain;
				cookieManager.setCookie(url, appNameString);
				
				String appChannelString = WebUtil.cookieStrForAppChannel() + "; domain=" + domain;
				cookieManager.setCookie(url, appChannelString);
				
				String appVersionString = WebUtil.cookieStrForAppVersion() + "; domain=" + domain;
				cookieManager.setCookie(url, appVersionString);
				
				String zaxueUidString = WebUtil.cookieStrForZaxueUId() + "; domain=" + domain;
				cookieManager.setCookie(url, zaxueUidString);

				// sync pushes the new cookies to storage before the page's requests go out.
				CookieSyncManager.getInstance().sync();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			super.onPageStarted(view, url, favicon);
			// The spinner is shown after super so each page start begins a fresh timeout;
			// onProgressChanged or onPageFinished then hides it.
			showProgressDialog();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			Log.d(TAG, "[onPageFinished] " + url);
			super.onPageFinished(view, url);
			hideProgressDialog();

			// Runs after every finished load, and the page-side flag keeps it to one event per
			// document.
			triggerEventOfSamaBridgeReady();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			Log.d(TAG, "[onReceivedError] for url: " + failingUrl + ", description: " + description);

			// Stops and clears the failed load before showing the bundled error page. Loading that
			// page starts a new page, so pageUrl becomes a file URL.
			hideProgressDialog();
			try {
				webView.stopLoading();
			} catch (Exception e) {
			}
			try {
				webView.clearView();
			} catch (Exception e) {
			}

			showLocalErrorPage();
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
	}
}
