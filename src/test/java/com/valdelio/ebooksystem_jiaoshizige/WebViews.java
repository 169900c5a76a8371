/*
 * Test helpers that advance Robolectric's paused main looper, poll for conditions that background
 * threads bring about, open the app's web page screen, and find the first visible WebView under a
 * view. Tests use that WebView to read its last loaded URL or to get the Java object registered
 * for its script. Both bridge overloads go through find, so they need a shown WebView.
 */
package com.valdelio.ebooksystem_jiaoshizige;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.valdelio.ebooksystem_jiaoshizige.common.ui.CommonWebPageActivity;
import com.valdelio.ebooksystem_jiaoshizige.common.ui.WebAppInterface;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** The web pages of a screen, as the page's script reaches Java, and the main thread's time. */
public class WebViews {

    /** Runs what the main thread has due within the given time. */
    public static void idle(long ms) {
        // Only the main looper's clock moves, so posts due within ms run; background threads are
        // not waited for, which is what await is for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lets background work and the main thread run until the condition holds, for 20 s at most. */
    public static void await(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // The loop runs 400 rounds of a 10 ms idle and a 50 ms real sleep. The 20 s limit counts
        // only the sleeps (400 × 50 ms); the looper clock moves at most 4 s (400 × 10 ms).
        for (int i = 0; i < 400; i++) {
            idle(10);
            if (condition.call()) {
                return;
            }
            // The real sleep gives background threads time, since idle alone does not wait for
            // them.
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    /** Opens a web page screen on the page, as the app does. */
    public static CommonWebPageActivity openPage(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommonWebPageActivity.class);
        // The screen takes its address from the url extra.
        intent.putExtra("url", url);
        CommonWebPageActivity page = Robolectric.buildActivity(CommonWebPageActivity.class, intent).setup().get();
        idle(100);
        return page;
    }

    /** The object the page of the screen calls as bridgeAndroid. */
    public static WebAppInterface bridge(Activity screen) {
        return bridge(screen.getWindow().getDecorView());
    }

    /** The first shown WebView under the view. */
    public static WebView find(View view) {
        // A WebView is returned even when it is hidden itself; only groups are checked for
        // visibility, so nothing under a hidden group is searched.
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
