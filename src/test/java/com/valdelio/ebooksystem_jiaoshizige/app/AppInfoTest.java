package com.valdelio.ebooksystem_jiaoshizige.app;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppInfoTest {

    @Test
    public void deviceIdIsKeptAndChannelComesFromTheManifest() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(AppInfo.zaxueDeviceId(context), AppInfo.zaxueDeviceId(context));
        assertEquals(36, AppInfo.zaxueDeviceId(context).length());
        assertEquals("default", AppInfo.channel(context));
    }
}
