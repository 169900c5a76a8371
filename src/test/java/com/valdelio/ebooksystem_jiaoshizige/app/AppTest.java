/*
 * Checks app-level helpers: AppInfo's device id is the same on each call and 36 characters long,
 * and its channel comes from the manifest. It also checks the App instance's notification click
 * handler, which opens the feedback screen for a message and shows a custom message's text as a
 * toast.
 */
package com.valdelio.ebooksystem_jiaoshizige.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.umeng.message.entity.UMessage;
import com.valdelio.ebooksystem_jiaoshizige.HostRunner;
import com.valdelio.ebooksystem_jiaoshizige.feedback.CustomFeedbackActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(HostRunner.class)
public class AppTest {

    @Test
    public void deviceIdIsKeptAndChannelComesFromTheManifest() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(AppInfo.zaxueDeviceId(context), AppInfo.zaxueDeviceId(context));
        assertEquals(36, AppInfo.zaxueDeviceId(context).length());
        assertEquals("default", AppInfo.channel(context));
    }

    @Test
    public void aPushClickOpensFeedbackAndACustomActionIsToasted() {
        App app = App.getInstance();
        // A bare UMessage with no custom text is enough to start the feedback activity.
        app.notificationClickHandler.openActivity(app, new UMessage());
        assertEquals(CustomFeedbackActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        UMessage custom = new UMessage();
        custom.custom = "今晚八点直播";
        app.notificationClickHandler.dealWithCustomAction(app, custom);
        assertEquals("今晚八点直播", ShadowToast.getTextOfLatestToast());
    }
}
