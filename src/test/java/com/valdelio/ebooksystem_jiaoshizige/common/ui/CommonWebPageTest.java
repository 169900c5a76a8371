/*
 * Drives the web page activity and the tab fragment's handler under Robolectric, and checks what
 * shows from outside: the URL loaded, the orientation, the title bar, how Back is handled and
 * which activities start. Each test builds its activity from an intent made by pageIntent and lets
 * queued work run with WebViews.idle. It then reads the WebView's shadow for the last loaded URL
 * or for the clients the activity installed. The back-key test depends on the blocked state
 * lasting through recreate. The tab test reads the next started activity after every message so
 * that one start is never taken for another.
 */
package com.valdelio.ebooksystem_jiaoshizige.common.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.valdelio.ebooksystem_jiaoshizige.HostRunner;
import com.valdelio.ebooksystem_jiaoshizige.R;
import com.valdelio.ebooksystem_jiaoshizige.WebViews;
import com.valdelio.ebooksystem_jiaoshizige.main.channels.PersonalCenterActivity;
import com.valdelio.ebooksystem_jiaoshizige.main.channels.PersonalCenterFragment;
import com.valdelio.ebooksystem_jiaoshizige.main.ui.MainTabActivity;
import com.valdelio.ebooksystem_jiaoshizige.qrcode.scan.ui.QRCodeScanActivity;
import com.valdelio.ebooksystem_jiaoshizige.studytype.SelectStudyTypeActivity;
import com.valdelio.ebooksystem_jiaoshizige.common.StudyDef;
import com.valdelio.ebooksystem_jiaoshizige.knowledge.data.local.KnowledgeManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

@RunWith(HostRunner.class)
public class CommonWebPageTest {

    /**
     * The URL already holds a query, so the get_args extra is appended unchanged; the first test
     * expects exactly PAGE followed by &from=test.
     */
    static final String PAGE = "http://www.app-host.example/index.php?c=channel_ctrl&m=qa";

    /**
     * Sets the extras the page activity reads: url, get_args, orientation, need_titlebar and
     * disable_back_key. Callers also call setClass so that Robolectric can resolve the activity.
     */
    static Intent pageIntent(boolean titlebar, boolean disableBack) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.putExtra("url", PAGE);
        intent.putExtra("get_args", "&from=test");
        intent.putExtra("orientation", "landscape");
        intent.putExtra("need_titlebar", titlebar);
        intent.putExtra("disable_back_key", disableBack);
        return intent;
    }

    /** Presses and releases Back; true when the press was taken. */
    static boolean pressBack(CommonWebPageActivity activity) {
        // Only the DOWN event's result is returned, but the UP event is still sent so that the
        // activity sees a whole key press.
        boolean taken = activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        return taken;
    }

    @Test
    public void aPageLoadsWithItsArgsShowsItsTitleAndClosesByBackOrTitleBar() {
        CommonWebPageActivity activity = Robolectric.buildActivity(CommonWebPageActivity.class,
                pageIntent(true, false).setClass(app(), CommonWebPageActivity.class)).setup().get();
        // Lets posted work run for 100 ms so the first load has happened before the WebView is
        // inspected.
        WebViews.idle(100);
        WebView webView = WebViews.find(activity.findViewById(R.id.container));
        assertEquals(PAGE + "&from=test", shadowOf(webView).getLastLoadedUrl());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.titlebar).getVisibility());

        // Calls the chrome client the activity installed, which is the same path a real page title
        // takes, then idles before reading the title text.
        shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, "问答");
        WebViews.idle(100);
        assertEquals("问答", ((TextView) activity.findViewById(R.id.title_text)).getText().toString());

        // An error for the main page makes the activity load the bundled network error page in its
        // place; -2 is the host lookup error code.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "host lookup", PAGE);
        assertEquals("file:///android_asset/default_pages/bookshelf/network_error.html", shadowOf(webView).getLastLoadedUrl());

        // With the title bar shown, a click on its back area finishes the activity.
        activity.findViewById(R.id.go_back_layout).performClick();
        assertTrue(activity.isFinishing());

        // A second instance has no title bar and Back allowed, so the bar is GONE and a plain Back
        // press finishes it.
        CommonWebPageActivity other = Robolectric.buildActivity(CommonWebPageActivity.class,
                pageIntent(false, false).setClass(app(), CommonWebPageActivity.class)).setup().get();
        assertEquals(View.GONE, other.findViewById(R.id.titlebar).getVisibility());
        pressBack(other);
        assertTrue(other.isFinishing());
    }

    @Test
    public void aBlockedBackKeyGoesToThePageEvenAfterTheActivityIsRecreated() {
        ActivityController<CommonWebPageActivity> controller = Robolectric.buildActivity(CommonWebPageActivity.class,
                pageIntent(false, true).setClass(app(), CommonWebPageActivity.class)).setup();
        // The new instance is read from controller.get() after recreate, which checks that
        // disable_back_key still holds after recreation.
        controller.recreate();
        CommonWebPageActivity activity = controller.get();
        WebViews.idle(100);
        // A blocked Back is consumed and handed to the page by loading a URL that contains
        // SamaBackPress, and the activity does not finish.
        assertTrue(pressBack(activity));
        assertTrue(shadowOf(WebViews.find(activity.findViewById(R.id.container))).getLastLoadedUrl().contains("SamaBackPress"));
        assertFalse(activity.isFinishing());

        // The page enables the key again through the JavaScript bridge with a JSON status, and
        // after that Back finishes the activity.
        WebViews.bridge(activity.findViewById(R.id.container)).setAndroidKeyStatus("{\"back_key\":\"enable\"}");
        WebViews.idle(100);
        pressBack(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theTabsHandleTheMessagesOfTheirPages() {
        MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        // Starting the main activity also starts another one. It is taken off the queue so later
        // reads see only what the messages start.
        shadowOf(main).getNextStartedActivity(); // the splash
        // This handler is the channel the pages use to reach the tabs; every message below goes
        // through it.
        Handler tabs = ((CommonWebPageFragment) main.getSupportFragmentManager().getFragments().get(0)).getOutsideHandler();

        // A tab message selects its tab, which shows as that label taking the selected colour.
        // 3003 also leaves a PersonalCenterFragment in the second fragment slot.
        tabs.sendEmptyMessage(3003);
        WebViews.idle(100);
        assertEquals(0xfffe710c, ((TextView) main.findViewById(R.id.local_books_text_view)).getCurrentTextColor());
        assertTrue(main.getSupportFragmentManager().getFragments().get(1) instanceof PersonalCenterFragment);
        tabs.sendEmptyMessage(3002);
        WebViews.idle(100);
        assertEquals(0xfffe710c, ((TextView) main.findViewById(R.id.qa_text_view)).getCurrentTextColor());
        tabs.sendEmptyMessage(3001);
        WebViews.idle(100);
        assertEquals(0xfffe710c, ((TextView) main.findViewById(R.id.home_text_view)).getCurrentTextColor());

        // 3005 and 3006 start the scan activity and the personal center activity.
        tabs.sendEmptyMessage(3005);
        WebViews.idle(100);
        assertEquals(QRCodeScanActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        tabs.sendEmptyMessage(3006);
        WebViews.idle(100);
        assertEquals(PersonalCenterActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        tabs.sendEmptyMessage(3007); // a study type is already set: nothing to choose
        WebViews.idle(100);
        assertNull(shadowOf(main).getNextStartedActivity());
        // Once the stored study type is unknown, the same message starts the study type chooser.
        KnowledgeManager.setCurStudyType(main, StudyDef.StudyType.STUDY_TYPE_UNKNOWN);
        tabs.sendEmptyMessage(3007);
        WebViews.idle(100);
        assertEquals(SelectStudyTypeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // 4000 carries a URL in its data bundle and opens it in a new page activity, with the URL
        // passed on as the url extra.
        Message open = tabs.obtainMessage(4000);
        Bundle data = new Bundle();
        data.putString("url", PAGE);
        open.setData(data);
        tabs.sendMessage(open);
        WebViews.idle(100);
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(CommonWebPageActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(PAGE, page.getStringExtra("url"));
    }

    /**
     * Robolectric's application context, used to give the intents an explicit class.
     */
    private static android.content.Context app() {
        return org.robolectric.RuntimeEnvironment.getApplication();
    }
}
