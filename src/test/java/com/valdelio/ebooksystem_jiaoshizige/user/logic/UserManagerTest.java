/*
 * Checks that UserManager keeps a single current user, which can be switched and cleared with
 * null, while every user set on it stays readable from UserStorageManager. user() builds a
 * UserInfo with only an id and a name; the offline-store and web tests use it to log in.
 */
package com.valdelio.ebooksystem_jiaoshizige.user.logic;

import static org.junit.Assert.*;

import android.content.Context;

import com.valdelio.ebooksystem_jiaoshizige.HostRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(HostRunner.class)
public class UserManagerTest {

    public static UserInfo user(String id, String name) {
        UserInfo user = new UserInfo();
        user.userId = id;
        user.username = name;
        return user;
    }

    @Test
    public void theCurrentUserSwitchesAndLogsOutWhileUsersStayStored() {
        Context context = RuntimeEnvironment.getApplication();
        UserManager manager = UserManager.getInstance(context);
        assertTrue(manager.setCurUser(context, user("u1", "张三")));
        assertEquals("张三", manager.getCurUser(context).username);
        assertTrue(manager.setCurUser(context, user("u2", "李四")));
        assertEquals("u2", manager.getCurUser(context).userId);
        // A null user logs out, and the call still reports success.
        assertTrue(manager.setCurUser(context, null));
        assertNull(manager.getCurUser(context));
        // u1 is still stored after the switch to u2 and the logout.
        assertEquals("张三", UserStorageManager.getUser(context, "u1").username);
    }
}
