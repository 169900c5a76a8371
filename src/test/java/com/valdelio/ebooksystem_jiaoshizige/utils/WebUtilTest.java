/*
 * Checks what WebUtil.httpGet sends by calling an echo endpoint that answers with the request
 * headers as JSON. The cookie header must join the cookies in PreferencesCookieStore with the
 * app's own cookies, and the user agent must end with the app's marker. Also checks that a
 * ShowToastEvent posted on the default EventBus turns into a toast.
 */
package com.valdelio.ebooksystem_jiaoshizige.utils;

import static org.junit.Assert.*;

import android.content.Context;

import com.valdelio.ebooksystem_jiaoshizige.HostRunner;
import com.valdelio.ebooksystem_jiaoshizige.eventbusEvent.ShowToastEvent;
import com.valdelio.ebooksystem_jiaoshizige.user.logic.UserManager;
import com.valdelio.ebooksystem_jiaoshizige.user.logic.UserManagerTest;
import com.valdelio.ebooksystem_jiaoshizige.WebViews;

import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import de.greenrobot.event.EventBus;

@RunWith(HostRunner.class)
public class WebUtilTest {

    static final String ECHO = "http://www.app-host.example/index.php?c=echo_ctrl&m=index";

    @Test
    public void aStoredCookieAndTheAppCookiesReachTheServer() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A new store object is made for each cookie; that both cookies reach the server shows
        // they persist through preferences, not in the object.
        new PreferencesCookieStore(context).addCookie(new BasicClientCookie("ZAXUESID", "session-42"));
        // A stale uid cookie. The assertions below require the current user's id to replace it,
        // not to join it.
        new PreferencesCookieStore(context).addCookie(new BasicClientCookie("zaxue_uid", "u-before"));
        UserManager.getInstance(context).setCurUser(context, UserManagerTest.user("u7", "王五"));

        JSONObject echo = new JSONObject(WebUtil.httpGet(ECHO));
        // Header names are looked up in lower case, as the echo reports them.
        String cookie = echo.getJSONObject("headers").getString("cookie");
        assertTrue(cookie, cookie.contains("ZAXUESID=session-42"));
        assertTrue(cookie, cookie.contains("tag1=1"));
        assertTrue(cookie, cookie.contains("zaxue_app_channel=default"));
        assertTrue(cookie, cookie.contains("zaxue_app_version=1.0-1"));
        // Guards against the cookie's name also being written as its value.
        assertTrue(cookie, cookie.contains("zaxue_uid=u7") && !cookie.contains("zaxue_uid=zaxue_uid"));
        assertTrue(echo.getJSONObject("headers").getString("user-agent").endsWith("android.zaxue.zaxue_android"));
    }

    @Test
    public void aToastEventShowsItsMessage() {
        EventBus.getDefault().post(new ShowToastEvent("下载完成"));
        // Posting does not show the toast within the call; the test lets pending work run before
        // reading it.
        WebViews.idle(10);
        assertEquals("下载完成", ShadowToast.getTextOfLatestToast());
    }
}
