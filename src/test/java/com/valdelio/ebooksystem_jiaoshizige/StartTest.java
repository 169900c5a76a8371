/*
 * Checks the app's start path under Robolectric. The launcher starts the splash; after its wait
 * the splash starts the guide on a first start and the tabs on later ones; the guide's last page
 * has a button leading to the tabs. Other tests cover leaving the splash early, recreating the tab
 * screen, tab colours, the night render-mode broadcast and Back key handling. Each activity is
 * built by hand from the intent its predecessor started, and the main looper is idled so timed
 * work runs.
 */
package com.valdelio.ebooksystem_jiaoshizige;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdelio.ebooksystem_jiaoshizige.main.channels.HomeChannelFragment;
import com.valdelio.ebooksystem_jiaoshizige.main.channels.qa.QAChannelFragment;
import com.valdelio.ebooksystem_jiaoshizige.main.ui.MainTabActivity;
import com.valdelio.ebooksystem_jiaoshizige.splash.SplashActivity;
import com.valdelio.ebooksystem_jiaoshizige.userguide.UserGuideActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;


@RunWith(HostRunner.class)
public class StartTest {

    /** Starts the launcher and lets the splash time pass; returns the activity the splash started. */
    static Intent startThroughSplash(MainTabActivity main) {
        // The launcher must have started the splash during its setup; the splash is then built
        // from that same intent.
        Intent splashIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splashIntent.getComponent().getClassName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, splashIntent).setup().get();
        // 2500 ms must outlast the splash's wait. After it the splash has finished itself, and the
        // intent it started tells where the app goes next.
        WebViews.idle(2500);
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity();
    }

    static String loadedUrl(View root) {
        return shadowOf(WebViews.find(root)).getLastLoadedUrl();
    }

    @Test
    public void firstStartShowsGuideThenTabsAndASecondStartSkipsTheGuide() throws Exception {
        // The count is taken first because one server serves the whole run: only queries received
        // after this point are checked, whatever earlier tests sent.
        int stats = Backend.SERVER.statistics().size();
        MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        Intent next = startThroughSplash(main);
        assertEquals(UserGuideActivity.class.getName(), next.getComponent().getClassName());

        UserGuideActivity guide = Robolectric.buildActivity(UserGuideActivity.class, next).setup().get();
        ViewPager pager = (ViewPager) guide.findViewById(R.id.user_guide_content_view_pager);
        ImageView enter = (ImageView) guide.findViewById(R.id.user_guide_enter_app);
        // The guide has two pages, and the enter button stays hidden until the pager reaches index
        // 1, the last page.
        assertEquals(2, pager.getAdapter().getCount());
        assertNotEquals(View.VISIBLE, enter.getVisibility());
        pager.setCurrentItem(1);
        WebViews.idle(600);
        assertEquals(View.VISIBLE, enter.getVisibility());
        enter.performClick();
        assertEquals(MainTabActivity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
        assertTrue(guide.isFinishing());

        // The main activity was built before the splash; idling runs its pending main-thread work
        // before its tab state is read.
        WebViews.idle(100);
        TextView home = (TextView) main.findViewById(R.id.home_text_view);
        assertEquals("首页", home.getText().toString());
        // The home tab is selected and shows the same label colour that the tab test expects for a
        // selected tab.
        assertEquals(0xfffe710c, home.getCurrentTextColor());
        assertEquals(HomeChannelFragment.PAGE_URL, loadedUrl(main.findViewById(R.id.content)));
        // The cookie the app sets for its site can be read back through CookieManager for a page
        // address on that site.
        assertEquals("tag1=1", CookieManager.getInstance().getCookie("http://www.learnsite.example/index.php?c=discovery_ctrl&m=index"));
        // Statistics are sent off the main thread, so await polls the server for up to 20 s until
        // both start events have arrived after the count taken above.
        WebViews.await(() -> Backend.statisticsAfter(stats).containsAll(java.util.Arrays.asList(
                "t=device&k=start&v=1&page=app", "t=device&k=start&v=1&page=main_tab")));

        // A second launch in the same test skips the guide: the splash goes straight to the tabs,
        // since the guide was passed once above.
        MainTabActivity again = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        assertEquals(MainTabActivity.class.getName(), startThroughSplash(again).getComponent().getClassName());
    }

    @Test
    public void aSplashLeftEarlyOpensNothingAndARecreatedMainScreenShowsOnePage() {
        // Back is pressed during the splash's wait and the splash is destroyed. Idling past the
        // 2500 ms wait then shows that no delayed start still fires.
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        WebViews.idle(500);
        splash.get().onBackPressed();
        splash.pause().stop().destroy();
        WebViews.idle(2500);
        assertNull(shadowOf(splash.get()).getNextStartedActivity());

        ActivityController<MainTabActivity> main = Robolectric.buildActivity(MainTabActivity.class).setup();
        main.get().findViewById(R.id.qa_layout).performClick();
        WebViews.idle(100);
        // After recreate, the fragment list can hold null entries as well as fragments. Counting
        // only non-null, added fragments checks that the QA tab chosen before the recreate leaves
        // exactly one page shown.
        main.recreate();
        WebViews.idle(100);
        int pages = 0;
        for (Fragment page : main.get().getSupportFragmentManager().getFragments()) {
            pages += page != null && page.isAdded() ? 1 : 0;
        }
        assertEquals(1, pages);
    }

    @Test
    public void tabsSwitchPagesAndColoursAndTheKeysFollowThePage() {
        MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        main.findViewById(R.id.qa_layout).performClick();
        WebViews.idle(100);
        assertEquals(0xfffe710c, ((TextView) main.findViewById(R.id.qa_text_view)).getCurrentTextColor());
        assertEquals(0xff82858b, ((TextView) main.findViewById(R.id.home_text_view)).getCurrentTextColor());
        // Index 1 is the QA page, the second fragment added after the home page.
        QAChannelFragment qa = (QAChannelFragment) main.getSupportFragmentManager().getFragments().get(1);
        assertEquals(QAChannelFragment.PAGE_URL, loadedUrl(qa.getView()));
        main.findViewById(R.id.local_books_layout).performClick();
        WebViews.idle(100);
        assertEquals(R.drawable.tab_local_books_selected,
                shadowOf(((ImageView) main.findViewById(R.id.local_books_image_view)).getDrawable()).getCreatedFromResId());

        // The preference is committed before the broadcast, so the receiver reads night when the
        // broadcast arrives.
        RuntimeEnvironment.getApplication().getSharedPreferences("user_preference", 0).edit().putString("render-mode", "night").commit();
        main.sendBroadcast(new Intent("com.valdelio.ebooksystem_jiaoshizige.rendermode"));
        WebViews.idle(100);
        assertEquals(0xff2a303e, ((ColorDrawable) main.findViewById(R.id.separator_above_tab_bar).getBackground()).getColor());
        assertEquals(0xff373e4f, ((ColorDrawable) main.findViewById(R.id.tabbar_layout).getBackground()).getColor());

        // With no key request from the page, Back moves the task to the back and does not finish
        // the activity.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(shadowOf(main).isTaskMovedToBack());

        // the page asks for the Back key: it then reaches the page as an event
        WebViews.bridge(main.findViewById(R.id.content)).setAndroidKeyStatus("{\"back_key\":\"disable\"}");
        WebViews.idle(100);
        Activity before = main;
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The Back key reaches the page as a javascript: URL naming SamaBackPress, loaded into the
        // WebView, and the activity stays open.
        assertTrue(shadowOf(WebViews.find(main.findViewById(R.id.content))).getLastLoadedUrl().contains("SamaBackPress"));
        assertFalse(before.isFinishing());
    }
}
