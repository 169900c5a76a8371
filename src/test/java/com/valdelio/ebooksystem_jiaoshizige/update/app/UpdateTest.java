/*
 * Robolectric tests of the in-app update check. Each test writes the release list to releases.json
 * under Backend.DATA, makes MainTabActivity resume so that it runs a check, and waits for the
 * activity the check starts. The first test walks the UpdateAlertActivity buttons for cancel,
 * download and ignore, and reads what they store in the "download" preferences. The second checks
 * that there is no alert without a newer release and that a malformed list reaches the listener as
 * a server error. The @After method puts back a list with only RELEASE_1 and clears the listener,
 * so later tests see no update.
 */
package com.valdelio.ebooksystem_jiaoshizige.update.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.widget.TextView;

import com.valdelio.ebooksystem_jiaoshizige.Backend;
import com.valdelio.ebooksystem_jiaoshizige.HostRunner;
import com.valdelio.ebooksystem_jiaoshizige.R;
import com.valdelio.ebooksystem_jiaoshizige.WebViews;
import com.valdelio.ebooksystem_jiaoshizige.main.ui.MainTabActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(HostRunner.class)
public class UpdateTest {

    /**
     * The release list that the update check sees. Each test rewrites it through publish.
     */
    static final File RELEASES = new File(Backend.DATA, "releases.json");
    /**
     * With only this release published, hasUpdate is false, so its version_code of 1 does not
     * count as newer than the running app.
     */
    static final String RELEASE_1 = "{\"appname\":\"zaxue_jiaoshizige_android\",\"channel\":\"default\",\"version_code\":1,\"version_name\":\"1.0\",\"version_desc\":\"首个版本\",\"version_url\":\"http://downloads.example/apk/zaxue_jiaoshizige_1.apk\"}";

    static void publish(String releases) throws Exception {
        // Files.write with default options creates or truncates the file, so each call replaces
        // the whole list.
        Files.write(RELEASES.toPath(), releases.getBytes(StandardCharsets.UTF_8));
    }

    @After
    public void restore() throws Exception {
        publish("[" + RELEASE_1 + "]");
        // Clearing the listener stops a listener set by one test from receiving the checks of
        // later tests.
        UpdateAgent.setUpdateListener(null);
    }

    /** The tabs check for an update when they come back; this waits for what the check opens. */
    static Intent checkAsTheTabsDo(Application app) throws Exception {
        ActivityController<MainTabActivity> tabs = Robolectric.buildActivity(MainTabActivity.class).setup();
        // The splash intent is drained first, so the polling below sees only what the check opens.
        shadowOf(tabs.get()).getNextStartedActivity(); // the splash
        // The pause and resume cycle is what triggers the update check.
        tabs.pause().resume();
        // Polling lasts up to 200 rounds of 50 ms plus idling, about 10 seconds, and returns null
        // if nothing opens. When a test expects nothing, it waits the full time.
        for (int i = 0; i < 200; i++) {
            Thread.sleep(50);
            WebViews.idle(10);
            Intent started = shadowOf(tabs.get()).getNextStartedActivity();
            if (started != null) {
                return started;
            }
        }
        return null;
    }

    @Test
    public void aNewerReleaseOpensTheAlertWhoseButtonsIgnoreDeferOrDownloadIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The extra entries are version 2 of the same app and version 9 of another app. The alert
        // must show 2.0-2, so the entry of the other app is not picked even though its code is
        // higher.
        publish("[" + RELEASE_1 + ",{\"appname\":\"zaxue_jiaoshizige_android\",\"channel\":\"default\",\"version_code\":2,"
                + "\"version_name\":\"2.0\",\"version_desc\":\"新增离线缓存\",\"version_url\":\"http://downloads.example/apk/zaxue_jiaoshizige_1.apk\"},"
                + "{\"appname\":\"other_app\",\"channel\":\"default\",\"version_code\":9,\"version_name\":\"9\",\"version_desc\":\"\",\"version_url\":\"\"}]");
        assertTrue(UpdateAgent.hasUpdate(app, false));

        Intent alert = checkAsTheTabsDo(app);
        assertEquals(UpdateAlertActivity.class.getName(), alert.getComponent().getClassName());
        UpdateAlertActivity activity = Robolectric.buildActivity(UpdateAlertActivity.class, alert).setup().get();
        String desc = ((TextView) activity.findViewById(R.id.update_desc_text_view)).getText().toString();
        // The description is expected to contain the version name and code joined as "2.0-2",
        // followed by the release notes.
        assertTrue(desc, desc.contains("版本号：2.0-2") && desc.contains("新增离线缓存"));

        activity.findViewById(R.id.update_cancel_btn).performClick();
        assertTrue(activity.isFinishing());
        // Cancel closes the alert without recording any ignored version.
        assertEquals("", app.getSharedPreferences("download", 0).getString("ignore_version", ""));

        // Each button finishes its alert, so a new activity is built from the same intent for
        // every button that is tested.
        UpdateAlertActivity again = Robolectric.buildActivity(UpdateAlertActivity.class, alert).setup().get();
        again.findViewById(R.id.update_ok_btn).performClick();
        assertTrue(again.isFinishing());
        // The OK button stores the id of the enqueued download under apk_id. That id is then
        // looked up to confirm the APK URL.
        long downloadId = app.getSharedPreferences("download", 0).getLong("apk_id", 0);
        DownloadManager dm = (DownloadManager) app.getSystemService(Application.DOWNLOAD_SERVICE);
        assertEquals("http://downloads.example/apk/zaxue_jiaoshizige_1.apk",
                shadowOf(shadowOf(dm).getRequest(downloadId)).getUri().toString());

        // the download completes: the receiver checks the file; this device cannot install it
        new UpdateBroadcastReceiver().onReceive(app, new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, downloadId));
        // The check depends on the toast text that the receiver shows when it cannot install the
        // file.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("手动下载安装"));

        UpdateAlertActivity third = Robolectric.buildActivity(UpdateAlertActivity.class, alert).setup().get();
        third.findViewById(R.id.update_ignore_btn).performClick();
        assertTrue(third.isFinishing());
        // Ignore stores the release's version_code as the string "2".
        assertEquals("2", app.getSharedPreferences("download", 0).getString("ignore_version", ""));
    }

    @Test
    public void noNewerReleaseOpensNothingAndABadAnswerIsAServerError() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertFalse(UpdateAgent.hasUpdate(app, false));
        assertNull(checkAsTheTabsDo(app));

        // A one-element array lets the anonymous listener write a value that the test can read
        // afterwards.
        final int[] status = { 0 };
        UpdateAgent.setUpdateListener(new UpdateListener() {
            @Override
            public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo) {
                status[0] = updateStatus;
            }
        });
        // A non-numeric version_code cannot be read as a number, and the listener is expected to
        // receive SERVER_ERROR.
        publish("[{\"appname\":\"zaxue_jiaoshizige_android\",\"channel\":\"default\",\"version_code\":\"two\",\"version_name\":\"2\",\"version_desc\":\"\",\"version_url\":\"\"}]");
        // The returned intent is not used. The helper's polling only gives the check time to call
        // the listener.
        checkAsTheTabsDo(app);
        assertEquals(UpdateStatus.SERVER_ERROR, status[0]);
    }
}
