/*
 * Tests the offline-resource feature end to end under HostRunner. It covers pages saving and
 * querying resources through the WebAppInterface bridge, background downloads compared byte for
 * byte with the files in Backend.DATA, and the item and group screens that start, pause, select
 * and delete resources. It also covers opening a PDF through the bridge, reporting a failed
 * download, and keeping each user's resources apart. The helpers build the JSON a page sends
 * (resource), read a row back by id (stored), switch the current user (login) and wait for a
 * finished download (downloaded). Ids and group names carry System.nanoTime so rows left by
 * earlier tests never match, and background work is awaited with WebViews.await.
 */
package com.valdelio.ebooksystem_jiaoshizige.user.data.offlinestore;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.valdelio.ebooksystem_jiaoshizige.Backend;
import com.valdelio.ebooksystem_jiaoshizige.HostRunner;
import com.valdelio.ebooksystem_jiaoshizige.R;
import com.valdelio.ebooksystem_jiaoshizige.WebViews;
import com.valdelio.ebooksystem_jiaoshizige.common.ui.CommonWebPageActivity;
import com.valdelio.ebooksystem_jiaoshizige.common.ui.WebAppInterface;
import com.valdelio.ebooksystem_jiaoshizige.main.ui.MainTabActivity;
import com.valdelio.ebooksystem_jiaoshizige.pdf.MuPDFActivity;
import com.valdelio.ebooksystem_jiaoshizige.user.logic.UserManager;
import com.valdelio.ebooksystem_jiaoshizige.user.logic.UserManagerTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(HostRunner.class)
public class OfflineStoreTest {

    /**
     * Page opened with WebViews.openPage to obtain a WebAppInterface bridge for the bridge-driven
     * tests.
     */
    static final String PAGE = "http://www.app-host.example/index.php?c=channel_ctrl&m=qa";
    /**
     * Local files the downloads are compared against. Only their name and length go into the
     * resource JSON, as the URL's last segment and as remote_size.
     */
    public static final File VIDEO = new File(Backend.DATA, "files/offline/lesson1.mp4");
    public static final File PDF = new File(Backend.DATA, "files/offline/lesson1.pdf");

    /** A resource as a page hands it over; ids are made unique, since the database outlives a test. */
    static String resource(String id, String type, File served, String tag1, String tag2) {
        return "{\"id\":\"" + id + "\",\"type\":\"" + type + "\",\"resource_url\":\"http://cdn.example/offline/" + served.getName()
                + "\",\"tag1\":\"" + tag1 + "\",\"tag2\":\"" + tag2 + "\",\"remote_size\":" + served.length() + "}";
    }

    /**
     * Reads one stored row by id and gives null when there is none, so tests can assert that a
     * delete removed it.
     */
    static OfflineResource stored(Context context, String id) {
        // Filters on the id alone; every other criterion is passed as null.
        List<OfflineResource> rows = OfflineResourceManager.queryOfflineResource(context, id, null, null, null, null, null, null, null, null, null, null, null);
        return rows == null || rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * Makes userId the current user, with the same value as its name. Resources saved afterwards
     * are recorded under this id, as the later tests check with getUserId.
     */
    static void login(Context context, String userId) {
        UserManager.getInstance(context).setCurUser(context, UserManagerTest.user(userId, userId));
    }

    /** Saves the resource for the user, as a page does, and waits until it is on the device. */
    public static OfflineResource downloaded(final Context context, String userId, final String id, String type, File served,
            String tag1, String tag2) throws Exception {
        login(context, userId);
        // Wraps the single resource in an array because the manager takes a JSON array. Passing
        // true is what starts the download here: the item-screen test passes false and finds its
        // row still marked not downloaded.
        OfflineResourceManager.saveOfflineResourceAndDownload(context, "[" + resource(id, type, served, tag1, tag2) + "]", true);
        // Reads the row afresh on every poll, because the download runs in the background and
        // updates the database.
        WebViews.await(() -> stored(context, id).isReadyToUse());
        // Read once more so the caller gets the row as it stands after the download, not an
        // earlier copy.
        return stored(context, id);
    }

    /**
     * Builds the view for a position straight from the adapter, with no recycled view. Each call
     * therefore shows the adapter's current state, and the tests call it again after every click
     * to see updated text.
     */
    static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void aPageSavesResourcesThatDownloadForTheCurrentUserAndAreQueriedBack() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        // Unique per run, so the u-none user below is new and the resource id matches no leftover
        // row.
        final String id = "v" + System.nanoTime();
        // Notes how many statistics the server already holds, so the later search only looks at
        // entries sent by this test.
        int stats = Backend.SERVER.statistics().size();
        WebAppInterface bridge = WebViews.bridge(WebViews.openPage(PAGE));
        // a user with nothing saved gets an empty list; malformed arguments get null
        assertEquals("1", bridge.setCurUserInfo("{\"user_id\":\"u-none" + id + "\",\"user_name\":\"新学员\"}"));
        assertEquals("[]", bridge.queryOfflineResource("[]"));
        // "[{" is not valid JSON, and the bridge answers null rather than an empty list.
        assertNull(bridge.queryOfflineResource("[{"));
        assertEquals("1", bridge.setCurUserInfo("{\"user_id\":\"u-offline\",\"user_name\":\"学员\"}"));
        assertEquals("1", bridge.saveOfflineResource("[" + resource(id, "VIDEO", VIDEO, "政治", "第一章") + "]"));

        // Waits for the status rather than isReadyToUse so the check is tied to a finished
        // download.
        WebViews.await(() -> stored(context, id).getStatus() == OfflineResource.OfflineResourceStatus.DOWNLOAD_SUCCESSFUL);
        OfflineResource video = stored(context, id);
        assertEquals("u-offline", video.getUserId());
        assertTrue(video.isReadyToUse());
        // The local copy must match the served file byte for byte.
        assertArrayEquals(Files.readAllBytes(VIDEO.toPath()), Files.readAllBytes(new File(video.getResourceLocalPath()).toPath()));
        // Filters are passed as a JSON array of objects; the answer is JSON text that includes the
        // id and the status name.
        String answer = bridge.queryOfflineResource("[{\"id\":\"" + id + "\"}]");
        assertTrue(answer, answer.contains(id) && answer.contains("DOWNLOAD_SUCCESSFUL"));
        // The download reports success to the server with k=succ&v=1 and the resource id.
        WebViews.await(() -> Backend.statisticsAfter(stats).toString().contains("k=succ&v=1&offline_resource_id=" + id));

        // saving it again keeps when it was first saved
        long created = video.getCreateTime();
        // Lets the clock move on, so a re-save that reset the creation time would give a different
        // value.
        Thread.sleep(5);
        assertEquals("1", bridge.saveOfflineResource("[" + resource(id, "VIDEO", VIDEO, "政治", "第一章") + "]"));
        assertEquals(created, stored(context, id).getCreateTime());
    }

    @Test
    public void theItemScreenStartsPausesAndResumesItsResourcesAndTheGroupScreenEditsAndDeletes() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        login(context, "u-items");
        final String video = "v" + System.nanoTime(), pdf = "p" + System.nanoTime();
        // Used as tag1 of both resources so the group screens hold exactly these two items.
        String group = "数学" + System.nanoTime();
        // Passing false saves the rows without downloading, which is why the video row reads "未下载"
        // below.
        assertTrue(OfflineResourceManager.saveOfflineResourceAndDownload(context,
                "[" + resource(video, "VIDEO", VIDEO, group, "视频") + "," + resource(pdf, "PDF", PDF, group, "讲义") + "]", false));

        // The group_name extra chooses which group the item screen lists.
        Intent open = new Intent(context, OfflineResourceItemActivity.class).putExtra("group_name", group);
        OfflineResourceItemActivity items = Robolectric.buildActivity(OfflineResourceItemActivity.class, open).setup().get();
        final ListView list = (ListView) items.findViewById(R.id.offline_resource_item_list);
        assertEquals(2, list.getAdapter().getCount());
        // Row order is not assumed. A row's title is the resource's tag2, so the row titled "视频"
        // is the video. If row 0 reads "讲义", videoRow becomes 1 and the PDF is row 1 - 1 = 0.
        int videoRow = ((TextView) row(list, 0).findViewById(R.id.offline_resource_item_title_text)).getText().toString().equals("视频") ? 0 : 1;
        assertEquals("未下载", ((TextView) row(list, videoRow).findViewById(R.id.offline_resource_item_status_text)).getText().toString());
        // The PDF has not been downloaded, so tapping its row must start no activity.
        list.performItemClick(row(list, 1 - videoRow), 1 - videoRow, 0); // a PDF not yet on the device opens nothing
        assertNull(shadowOf(items).getNextStartedActivity());

        // The same operation image toggles: the first tap starts the download and the second
        // pauses it, which the status text shows as "已暂停".
        row(list, videoRow).findViewById(R.id.offline_resource_item_operation_image).performClick(); // start
        row(list, videoRow).findViewById(R.id.offline_resource_item_operation_image).performClick(); // pause
        assertEquals("已暂停", ((TextView) row(list, videoRow).findViewById(R.id.offline_resource_item_status_text)).getText().toString());
        // The third tap resumes. The size text turning visible is taken as the sign that the
        // download has finished.
        row(list, videoRow).findViewById(R.id.offline_resource_item_operation_image).performClick(); // resume
        final int rowOfVideo = videoRow;
        WebViews.await(() -> row(list, rowOfVideo).findViewById(R.id.offline_resource_item_size_text).getVisibility() == View.VISIBLE);
        // Path kept before the delete so the test can check the file itself is removed.
        final File videoFile = new File(stored(context, video).getResourceLocalPath());
        assertTrue(stored(context, video).isReadyToUse());

        // the group screen lists the group; editing selects all and deletes
        OfflineResourceGroupActivity groups = Robolectric.buildActivity(OfflineResourceGroupActivity.class).setup().get();
        ListView groupList = (ListView) groups.findViewById(R.id.offline_resource_item_list);
        // Stays -1 if the group is not listed, which fails the assertion below. The whole list is
        // searched because groups from other tests remain.
        int groupRow = -1;
        for (int i = 0; i < groupList.getAdapter().getCount(); i++) {
            if (((TextView) row(groupList, i).findViewById(R.id.offline_resource_item_title_text)).getText().toString().equals(group)) {
                groupRow = i;
            }
        }
        assertTrue(groupRow >= 0);
        assertTrue(((TextView) groups.findViewById(R.id.device_space_text)).getText().length() > 0);
        // Outside edit mode, tapping a group opens its item screen with the group name as extra.
        groupList.performItemClick(row(groupList, groupRow), groupRow, groupRow);
        Intent opened = shadowOf(groups).getNextStartedActivity();
        assertEquals(group, opened.getStringExtra("group_name"));

        // Entering edit mode turns the button label into "完成" and shows the edit bar.
        groups.findViewById(R.id.edit_text).performClick();
        assertEquals("完成", ((TextView) groups.findViewById(R.id.edit_text)).getText().toString());
        assertEquals(View.VISIBLE, groups.findViewById(R.id.edit_bar_layout).getVisibility());
        // In edit mode a tap selects the group instead of opening it, so no activity is started.
        groupList.performItemClick(row(groupList, groupRow), groupRow, groupRow); // selects the one group
        assertNull(shadowOf(groups).getNextStartedActivity());
        TextView selected = (TextView) groups.findViewById(R.id.selected_info_text);
        assertTrue(selected.getText().toString().startsWith("已选"));
        // Select-all toggles: with every group already selected it clears the selection and
        // empties the text. The second tap selects all again.
        groups.findViewById(R.id.select_all_text).performClick(); // all were selected: none now
        assertEquals("", selected.getText().toString());
        groups.findViewById(R.id.select_all_text).performClick();
        assertTrue(selected.getText().toString().startsWith("已选"));
        // Deletes every selected group, removing its rows and downloaded files. Since select-all
        // covered all groups, the empty-list hint then shows.
        groups.findViewById(R.id.delete_resources_btn).performClick();
        assertNull(stored(context, video));
        assertNull(stored(context, pdf));
        assertFalse(videoFile.exists());
        assertEquals(View.VISIBLE, groups.findViewById(R.id.no_resource_hint_layout).getVisibility());
        // The empty-state button opens MainTabActivity on tab 0.
        groups.findViewById(R.id.goto_lesson_btn).performClick();
        Intent home = shadowOf(groups).getNextStartedActivity();
        assertEquals(MainTabActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(0, home.getIntExtra("tab_index", -1));
    }

    @Test
    public void viewPdfDownloadsWithItsDialogThenOpensTheReaderAndLaterOpensItAtOnce() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        login(context, "u-pdf");
        CommonWebPageActivity page = WebViews.openPage(PAGE);
        // An empty tag2 and a fresh id, so the first call has to download.
        String json = "[" + resource("p" + System.nanoTime(), "PDF", PDF, "英语", "") + "]";
        assertEquals("1", WebViews.bridge(page).viewPDF(json));
        // The dialog that viewPDF shows while downloading, identified by its progress view.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog.findViewById(R.id.progressPercent));
        // Peeks without consuming, so the started intent is still there to be read next.
        WebViews.await(() -> shadowOf(page).peekNextStartedActivity() != null);
        Intent reader = shadowOf(page).getNextStartedActivity();
        assertEquals(MuPDFActivity.class.getName(), reader.getComponent().getClassName());
        // The reader gets a file URI to the downloaded copy, whose bytes match the served PDF.
        assertArrayEquals(Files.readAllBytes(PDF.toPath()), Files.readAllBytes(new File(reader.getData().getPath()).toPath()));
        assertFalse(dialog.isShowing());

        // Same JSON, so same id. Now the file is on the device, and the reader starts within the
        // call, with no wait.
        WebViews.bridge(page).viewPDF(json);
        assertEquals(reader.getData(), shadowOf(page).getNextStartedActivity().getData());
    }

    @Test
    public void aFailedDownloadIsToldAndMarked() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        login(context, "u-fail");
        final String id = "x" + System.nanoTime();
        // Points at a file the server does not serve, so the download must fail. Both tag2 and the
        // real size are left out.
        String missing = "{\"id\":\"" + id + "\",\"type\":\"VIDEO\",\"resource_url\":\"http://cdn.example/offline/missing.mp4\",\"tag1\":\"缺失\",\"remote_size\":1000}";
        assertTrue(OfflineResourceManager.saveOfflineResourceAndDownload(context, "[" + missing + "]", true));
        WebViews.await(() -> stored(context, id).getStatus() == OfflineResource.OfflineResourceStatus.DOWNLOAD_FAILED);
        // The failure is shown to the user as a toast, as well as being stored as DOWNLOAD_FAILED.
        WebViews.await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("下载失败:服务器返回内容有误"));
    }

    @Test
    public void aGroupListsOnlyTheCurrentUsersResources() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String group = "物理" + System.nanoTime();
        login(context, "u-a");
        // Both users save a PDF under the same group name with a fresh id, without downloading.
        // The query after the switch to u-b must return only u-b's row.
        OfflineResourceManager.saveOfflineResourceAndDownload(context, "[" + resource("a" + System.nanoTime(), "PDF", PDF, "", group) + "]", false);
        login(context, "u-b");
        OfflineResourceManager.saveOfflineResourceAndDownload(context, "[" + resource("b" + System.nanoTime(), "PDF", PDF, "", group) + "]", false);
        List<OfflineResource> mine = OfflineResourceManager.queryOfflineResourcesInGroup(context, group);
        assertEquals(1, mine.size());
        assertEquals("u-b", mine.get(0).getUserId());
    }
}
