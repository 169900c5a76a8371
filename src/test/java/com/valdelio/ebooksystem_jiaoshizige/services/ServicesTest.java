/*
 * Robolectric tests of app services reached from web pages, alarms, pushes and the feedback
 * screen: APK download and install started from the page bridge, alarm-driven notification pulls,
 * the share panel, sending feedback, routing a tapped push, and statistics queries recorded by the
 * test backend. Bridge tests open CommonWebPageActivity at PAGE through WebViews and call bridge
 * methods directly with JSON strings, checking the "1" or "0" they return. Managers, files under
 * Backend.DATA and the server's statistics log are shared between tests. For that reason the tests
 * search for their own alarm or request and compare against counts taken before acting.
 */
package com.valdelio.ebooksystem_jiaoshizige.services;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.widget.EditText;
import android.widget.ListView;

import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushManager;
import com.valdelio.ebooksystem_jiaoshizige.Backend;
import com.valdelio.ebooksystem_jiaoshizige.HostRunner;
import com.valdelio.ebooksystem_jiaoshizige.R;
import com.valdelio.ebooksystem_jiaoshizige.WebViews;
import com.valdelio.ebooksystem_jiaoshizige.common.Def;
import com.valdelio.ebooksystem_jiaoshizige.common.ui.CommonWebPageActivity;
import com.valdelio.ebooksystem_jiaoshizige.feedback.CustomFeedbackActivity;
import com.valdelio.ebooksystem_jiaoshizige.main.ui.MainTabActivity;
import com.valdelio.ebooksystem_jiaoshizige.notification.pull.NotificationPullManager;
import com.valdelio.ebooksystem_jiaoshizige.notification.pull.NotificationPullReceiver;
import com.valdelio.ebooksystem_jiaoshizige.statistics.StatisticsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(HostRunner.class)
public class ServicesTest {

    /**
     * The same page URL is used by every bridge test in this class, so each one gets a page with a
     * working bridge.
     */
    static final String PAGE = "http://www.app-host.example/index.php?c=channel_ctrl&m=qa";

    /** The device's download service, which tells where the file it fetched lies. */
    @Implements(DownloadManager.class)
    public static class FinishedDownloads extends ShadowDownloadManager {
        /**
         * The path of the finished file. It is static because Robolectric creates the shadow
         * instance itself, and it must be set before the completion broadcast, or query throws on
         * the null path.
         */
        static File fetched;

        @Implementation
        protected Cursor query(DownloadManager.Query query) {
            // Every query, whatever its filter, gets a single row whose local_filename column is
            // the fetched path, so any download id the app looks up appears finished at that file.
            MatrixCursor cursor = new MatrixCursor(new String[] { "local_filename" });
            cursor.addRow(new Object[] { fetched.getPath() });
            return cursor;
        }
    }

    /**
     * The FinishedDownloads shadow is installed only for this test, so the other tests keep the
     * default download manager shadow.
     */
    @Test
    @Config(shadows = FinishedDownloads.class)
    public void anApkThatAPageDownloadsIsInstalledWhenItIsThere() throws Exception {
        CommonWebPageActivity page = WebViews.openPage(PAGE);
        // A return of "1" means the bridge accepted the request and enqueued a download.
        assertEquals("1", WebViews.bridge(page).downloadApk("{\"apk_url\":\"http://downloads.example/apk/zaxue_jiaoshizige_1.apk\",\"apk_filename\":\"zaxue.apk\",\"apk_name\":\"咋学\"}"));
        DownloadManager dm = (DownloadManager) page.getSystemService(Context.DOWNLOAD_SERVICE);
        long id = 0;
        // The request's id is not returned, so ids are scanned from 0 until one holds a request
        // with this URL. Other tests may have enqueued requests first.
        while (shadowOf(dm).getRequest(id) == null || !shadowOf(shadowOf(dm).getRequest(id)).getUri().toString()
                .equals("http://downloads.example/apk/zaxue_jiaoshizige_1.apk")) {
            // The scan stops with a failed assertion at 1000 rather than looping forever when no
            // matching request exists.
            assertTrue(++id < 1000);
        }

        // The file must exist at the reported path before the broadcast. Files.copy throws if the
        // target already exists, because no REPLACE_EXISTING option is given.
        FinishedDownloads.fetched = new File(page.getCacheDir(), "zaxue.apk");
        Files.copy(new File(Backend.DATA, "files/apk/zaxue_jiaoshizige_1.apk").toPath(), FinishedDownloads.fetched.toPath());
        // The completion broadcast carries the id found above, which is what the page's receiver
        // must match against its own download.
        page.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // Idling lets the receiver run on the main looper before the started activity is read.
        WebViews.idle(10);
        Intent install = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer must be opened on the exact file that query reported, with the APK MIME
        // type.
        assertEquals(FinishedDownloads.fetched.getPath(), install.getData().getPath());
    }

    @Test
    public void pulledNotificationsComeByAlarmUntilStopped() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // start schedules an alarm, and the loop picks it out by the receiver component in its
        // saved intent, because other alarms may also be scheduled.
        NotificationPullManager.getInstance().start(context);
        ShadowAlarmManager.ScheduledAlarm pull = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (NotificationPullReceiver.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                pull = alarm;
            }
        }
        assertNotNull(pull);
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        pull.operation.send(); // the server has none: nothing is shown
        // Idling plus the one-second sleep gives the background fetch time to come back, so the
        // empty check that follows means nothing was shown and not merely that nothing had arrived
        // yet.
        WebViews.idle(10);
        Thread.sleep(1000);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        // Writing this file gives the backend one pending notification to return. It is deleted in
        // finally so that other tests' pulls get none.
        File pending = new File(Backend.DATA, "notification.json");
        Files.write(pending.toPath(), "{\"title\":\"新课上线\",\"content\":\"第3章练习已更新\"}".getBytes(StandardCharsets.UTF_8));
        try {
            pull.operation.send();
            // The check is for exactly one notification, so a second one from an overlapping pull
            // would make the await time out.
            WebViews.await(() -> shadowOf(notifications).getAllNotifications().size() == 1);
        } finally {
            pending.delete();
        }
        Notification shown = shadowOf(notifications).getNotification(0);
        assertEquals("新课上线", shadowOf(shown).getContentTitle().toString());
        assertEquals("第3章练习已更新", shadowOf(shown).getContentText().toString());
        // Tapping the shown notification must lead to MainTabActivity.
        assertEquals(MainTabActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());

        // After stop, no scheduled alarm may still hold the pull's PendingIntent, which shows the
        // alarm was cancelled and not just left pending.
        NotificationPullManager.getInstance().stop();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            assertNotEquals(pull.operation, alarm.operation);
        }
    }

    @Test
    public void aPageSharesItsTitleAndLinkThroughThePanel() {
        CommonWebPageActivity page = WebViews.openPage(PAGE);
        // The first call has only a title and target_url and gets "0". The second adds content and
        // image_url and gets "1", and only it is expected to produce the panel checked next.
        assertEquals("0", WebViews.bridge(page).shareApp("{\"title\":\"咋学\",\"target_url\":\"http://www.app-host.example/s\"}"));
        assertEquals("1", WebViews.bridge(page).shareApp("{\"title\":\"咋学教师资格\",\"content\":\"一起来学习\",\"image_url\":\"http://cdn.example/i.png\",\"target_url\":\"http://www.app-host.example/share\"}"));
        AlertDialog panel = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(panel.isShowing());
        assertEquals("咋学教师资格", shadowOf(panel).getTitle().toString());
        // The panel lists 4 share targets, and the first item pairs a channel label with the
        // target_url of the call.
        CharSequence[] items = shadowOf(panel).getItems();
        assertEquals(4, items.length);
        assertEquals("WEIXIN  http://www.app-host.example/share", items[0].toString());

        // Finishing the first page and sharing from a second one checks that the panel is built on
        // the activity that asked, not on one held from an earlier page.
        page.finish();
        CommonWebPageActivity second = WebViews.openPage(PAGE); // the panel opens on the page that asks
        assertEquals("1", WebViews.bridge(second).shareApp("{\"title\":\"第二页\",\"content\":\"一起来学习\",\"target_url\":\"http://www.app-host.example/2\"}"));
        panel = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("第二页", shadowOf(panel).getTitle().toString());
        // The dialog's context wraps the activity, so its base context is compared by identity
        // with the second page.
        assertSame(second, ((ContextWrapper) panel.getContext()).getBaseContext());
    }

    @Test
    public void feedbackIsSentAndListed() {
        CustomFeedbackActivity feedback = Robolectric.buildActivity(CustomFeedbackActivity.class).setup().get();
        ListView replies = (ListView) feedback.findViewById(R.id.feedback_reply_list);
        int before = replies.getAdapter().getCount();
        // An empty edit box must not add a reply row.
        feedback.findViewById(R.id.feedback_send_btn).performClick(); // nothing typed: nothing sent
        assertEquals(before, replies.getAdapter().getCount());
        ((EditText) feedback.findViewById(R.id.feedback_reply_edit)).setText("视频打不开");
        feedback.findViewById(R.id.feedback_send_btn).performClick();
        assertEquals(before + 1, replies.getAdapter().getCount());
        // The sent text is appended at the end of the list, at the index equal to the count taken
        // before sending.
        assertEquals("视频打不开", replies.getAdapter().getItem(before));
    }

    @Test
    public void aPushCarryingAUrlOpensIt() {
        String url = "http://www.app-host.example/index.php?c=channel_ctrl&m=qa";
        // The custom content JSON of the clicked push carries the url that MainTabActivity must
        // open.
        Intent tapped = new Intent(RuntimeEnvironment.getApplication(), MainTabActivity.class).putExtra(XGPushManager.EXTRA_CLICKED_RESULT,
                new XGPushClickedResult(7, "新课", "上新了", MainTabActivity.class.getName(), "{\"url\":\"" + url + "\"}"));
        MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class, tapped).setup().get();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(CommonWebPageActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(url, opened.getStringExtra("url"));
        assertNull(shadowOf(main).getNextStartedActivity()); // the splash is not shown over the page
    }

    @Test
    public void statisticsReachTheServerAsWellFormedQueries() throws Exception {
        // The size of the server's statistics log is taken first, so only entries recorded after
        // this point are searched.
        int stats = Backend.SERVER.statistics().size();
        StatisticsManager.sendStatisticsForAppUpgrade(Def.Statistics.AppUpgradeTrigger.WEB_INTERFACE,
                Def.Statistics.AppUpgradeMethod.UMENG, Def.Statistics.AppUpgradeState.LATER, "");
        StatisticsManager.sendStatisticsForReadBook("politics_2027", "index");
        // The failure message contains ':' and '/' characters and a space, so the expected query
        // has them URL-encoded.
        String failure = "DOWNLOAD_ERROR_RESONSE_CODE_ERROR: http://downloads.example/books/x.zip";
        StatisticsManager.sendStatisticsForDownloadResult("politics_2027", false, 3, failure);
        StatisticsManager.sendStatisticsForUpdateResult("politics_2027", false, 3, failure);
        String sent = "&error_code=3&error_message=DOWNLOAD_ERROR_RESONSE_CODE_ERROR%3A+http%3A%2F%2Fdownloads.example%2Fbooks%2Fx.zip";
        // other tests' pages may still be reporting: wait for these among them
        WebViews.await(() -> Backend.statisticsAfter(stats).containsAll(java.util.Arrays.asList(
                "t=app_upgrade&trigger=web_interface&method=umeng&state=later",
                "t=book_click&v=1&k=politics_2027&page_type=index",
                "t=download&k=fail&v=1&book_id=politics_2027" + sent, "t=update&k=fail&v=1&book_id=politics_2027" + sent)));
    }
}
