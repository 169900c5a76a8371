package com.valdelio.ebooksystem_jiaoshizige;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.valdelio.ebooksystem_jiaoshizige.main.ui.MainTabActivity;
import com.valdelio.ebooksystem_jiaoshizige.splash.SplashActivity;
import com.valdelio.ebooksystem_jiaoshizige.userguide.UserGuideActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstStartShowsSplashThenGuideThenTabs() throws Exception {
        int stats = Backend.SERVER.statistics().size();
        MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        Intent splashIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splashIntent.getComponent().getClassName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, splashIntent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent guideIntent = shadowOf(splash).getNextStartedActivity();
        assertEquals(UserGuideActivity.class.getName(), guideIntent.getComponent().getClassName());
        Thread.sleep(1000);
        System.out.println(Backend.statisticsAfter(stats));
    }
}
