package com.valdelio.ebooksystem_jiaoshizige;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.valdelio.ebooksystem_jiaoshizige.common.ui.WebAppInterface;

import java.time.Duration;

/** The web pages of a screen, as the page's script reaches Java, and the main thread's time. */
public class WebViews {

    /** Runs what the main thread has due within the given time. */
    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The first shown WebView under the view. */
    public static WebView find(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The object the page calls as bridgeAndroid. */
    public static WebAppInterface bridge(View view) {
        return (WebAppInterface) shadowOf(find(view)).getJavascriptInterface("bridgeAndroid");
    }
}
