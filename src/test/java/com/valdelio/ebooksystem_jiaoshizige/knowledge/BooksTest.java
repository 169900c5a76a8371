/*
 * Checks the book features that pages reach through the JavaScript bridge: the study type, the
 * listed catalogue, fetching and unpacking a book, reading its entries, rendering and removal. It
 * also covers update marks and the catalogue saved by the housekeeping alarm. Each test opens a
 * page with freshPage so that the book starts absent, then calls WebAppInterface methods directly
 * and parses the JSON strings they return. Fetches run in the background, so tests wait with
 * WebViews.await until queryBookStatus reports "2". The update test edits the backend's catalogue
 * file and restores it in a finally block, because other tests read the same file.
 */
package com.valdelio.ebooksystem_jiaoshizige.knowledge;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.valdelio.ebooksystem_jiaoshizige.Backend;
import com.valdelio.ebooksystem_jiaoshizige.HostRunner;
import com.valdelio.ebooksystem_jiaoshizige.WebViews;
import com.valdelio.ebooksystem_jiaoshizige.common.StudyDef;
import com.valdelio.ebooksystem_jiaoshizige.common.ui.CommonWebPageActivity;
import com.valdelio.ebooksystem_jiaoshizige.common.ui.WebAppInterface;
import com.valdelio.ebooksystem_jiaoshizige.knowledge.data.local.KnowledgeManager;
import com.valdelio.ebooksystem_jiaoshizige.knowledge.data.local.KnowledgeMetaManager;
import com.valdelio.ebooksystem_jiaoshizige.main.ui.MainTabActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(HostRunner.class)
public class BooksTest {

    static final String PAGE = "http://www.app-host.example/index.php?c=channel_ctrl&m=qa";
    /**
     * The book the catalogue lists under the kaoyan study type.
     */
    static final String BOOK = "politics_2027";

    /**
     * Finds a book's entry in the unfiltered list by book_id, or returns null when the current
     * study type does not list it.
     */
    static JSONObject book(WebAppInterface bridge, String id) throws Exception {
        JSONArray books = new JSONArray(bridge.getBookList(""));
        for (int i = 0; i < books.length(); i++) {
            if (books.getJSONObject(i).getString("book_id").equals(id)) {
                return books.getJSONObject(i);
            }
        }
        return null;
    }

    /**
     * Gives BOOK's status alone as a string code. The tests expect "0" before a fetch and after
     * removal, and "2" once the book is ready.
     */
    static String status(WebAppInterface bridge) throws Exception {
        return new JSONArray(bridge.queryBookStatus("[\"" + BOOK + "\"]")).getJSONObject(0).getString("status");
    }

    /** A page of a freshly started app, with no book on the device. */
    static CommonWebPageActivity freshPage() {
        CommonWebPageActivity page = WebViews.openPage(PAGE);
        // Removes BOOK in case an earlier test in the same process left it on the device.
        WebViews.bridge(page).removeLocalBooks("[\"" + BOOK + "\"]");
        return page;
    }

    @Test
    public void theStudyTypeIsChosenByThePageAndPostgraduateWhenNoneIs() {
        Context context = RuntimeEnvironment.getApplication();
        // With no study type stored, starting the main activity leaves kaoyan as the type the
        // bridge reports.
        KnowledgeManager.setCurStudyType(context, StudyDef.StudyType.STUDY_TYPE_UNKNOWN);
        Robolectric.buildActivity(MainTabActivity.class).setup();
        WebAppInterface bridge = WebViews.bridge(WebViews.openPage(PAGE));
        assertEquals("kaoyan", bridge.getCurStudyType());
        // setCurStudyType answers "1" for a known type. It answers "0" for an unknown one and
        // leaves the current type unchanged.
        assertEquals("1", bridge.setCurStudyType("jiaoshizige"));
        assertEquals("jiaoshizige", bridge.getCurStudyType());
        assertEquals("0", bridge.setCurStudyType("astronaut"));
        assertEquals("jiaoshizige", bridge.getCurStudyType());
    }

    @Test
    public void aBookIsListedFetchedUnpackedReadAndRemoved() throws Exception {
        CommonWebPageActivity page = freshPage();
        final WebAppInterface bridge = WebViews.bridge(page);
        bridge.setCurStudyType("kaoyan");
        JSONObject listed = book(bridge, BOOK);
        assertEquals("考研政治", listed.getString("name"));
        assertEquals("NOT_DOWNLOADED", listed.getString("status"));
        // The pedagogy book belongs to another study type and is not listed. getBookList's
        // argument narrows the current list: one book for public and none for pedagogy.
        assertNull(book(bridge, "pedagogy_2027")); // another study type
        assertEquals(1, new JSONArray(bridge.getBookList("public")).length());
        assertEquals(0, new JSONArray(bridge.getBookList("pedagogy")).length());
        assertEquals("http://cdn.example/covers/politics_2027.png", bridge.getCoverSrc(BOOK));
        // Before the fetch, the book's status is "0" and the knowledge data does not count as
        // inited.
        assertEquals("0", status(bridge));
        assertFalse(bridge.knowledgeDataInited());

        // addToNative answers "1" and fetches in the background. Once the status is "2", the data
        // counts as inited and the list shows DOWNLOADED.
        assertEquals("1", bridge.addToNative(BOOK));
        WebViews.await(() -> status(bridge).equals("2"));
        assertTrue(bridge.knowledgeDataInited());
        assertEquals("DOWNLOADED", book(bridge, BOOK).getString("status"));

        // getData looks up an entry by book and query id, and returns "{}" for an unknown query id
        // or an unknown book.
        assertEquals("物质决定意识，意识对物质具有能动作用。",
                new JSONObject(bridge.getData("{\"book_id\":\"" + BOOK + "\",\"query_id\":\"q1\"}")).getString("content"));
        assertEquals("{}", bridge.getData("{\"book_id\":\"" + BOOK + "\",\"query_id\":\"q9\"}"));
        assertEquals("{}", bridge.getData("{\"book_id\":\"no_such_book\",\"query_id\":\"q1\"}"));
        // getBatchShitData answers under each key of the request, with "{}" for an entry whose
        // query_id is empty.
        JSONObject batch = new JSONObject(bridge.getBatchShitData("{\"a\":{\"book_id\":\"" + BOOK + "\",\"query_id\":\"q2\"},\"b\":{\"book_id\":\"" + BOOK + "\",\"query_id\":\"\"}}"));
        assertTrue(batch.getString("a").contains("实事求是"));
        assertEquals("{}", batch.getString("b"));

        // renderPage starts a page on a local file URL ending in the book's render/index.html, and
        // that file exists until the book is removed.
        bridge.renderPage("{\"book_id\":\"" + BOOK + "\"}");
        Intent rendered = shadowOf(page).getNextStartedActivity();
        String url = rendered.getStringExtra("url");
        assertTrue(url, url.startsWith("file://") && url.endsWith("/" + BOOK + "/render/index.html"));
        assertTrue(new File(url.substring("file://".length())).isFile());

        // An empty id list removes nothing and answers "0". Removing the book deletes its files
        // and sets its status back to "0", and addToNative answers "-2" for an id the catalogue
        // lacks.
        assertEquals("0", bridge.removeLocalBooks("[]"));
        assertEquals("1", bridge.removeLocalBooks("[\"" + BOOK + "\"]"));
        assertFalse(new File(url.substring("file://".length())).exists());
        assertEquals("0", status(bridge));
        assertEquals("-2", bridge.addToNative("no_such_book"));
    }

    @Test
    public void aNewerCatalogueVersionMarksTheBookUntilTheStatusIsReset() throws Exception {
        final WebAppInterface bridge = WebViews.bridge(freshPage());
        bridge.setCurStudyType("kaoyan");
        assertEquals("1", bridge.startDownload(BOOK));
        WebViews.await(() -> status(bridge).equals("2"));
        // Right after a fetch, the local version matches the catalogue, so the book carries no
        // update mark.
        bridge.checkDataUpdate(BOOK);
        assertFalse(book(bridge, BOOK).getBoolean("need_update"));

        File catalogue = new File(Backend.DATA, "books/catalogue.json");
        String published = new String(Files.readAllBytes(catalogue.toPath()), StandardCharsets.UTF_8);
        try {
            // Raises the published version from 3 to 4 in the catalogue text, which makes the
            // local copy older.
            Files.write(catalogue.toPath(), published.replace("\"version\":3", "\"version\":4").getBytes(StandardCharsets.UTF_8));
            assertEquals("1", bridge.checkDataUpdate(BOOK));
            assertTrue(book(bridge, BOOK).getBoolean("need_update"));
            // Resetting the update status clears the mark, but the next check, with the old files
            // still in place, sets it again.
            KnowledgeManager.resetDataUpdateStatus(RuntimeEnvironment.getApplication());
            assertFalse(book(bridge, BOOK).getBoolean("need_update"));

            bridge.checkDataUpdate(BOOK); // still the old files: marked again, until they are fetched again
            assertTrue(book(bridge, BOOK).getBoolean("need_update"));
            // Fetching again brings the local version to 4, so the next check leaves the mark off.
            assertEquals("1", bridge.startDownload(BOOK));
            WebViews.await(() -> status(bridge).equals("2"));
            bridge.checkDataUpdate(BOOK);
            assertFalse(book(bridge, BOOK).getBoolean("need_update"));
            assertEquals(4, book(bridge, BOOK).getInt("version"));
        } finally {
            // Restores the published catalogue even if an assertion failed.
            Files.write(catalogue.toPath(), published.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void aBookListedWhileItDownloadsEndsDownloaded() throws Exception {
        String id = "pedagogy_2027";
        final WebAppInterface bridge = WebViews.bridge(freshPage());
        bridge.setCurStudyType("jiaoshizige");
        bridge.removeLocalBooks("[\"" + id + "\"]");
        AtomicBoolean listing = new AtomicBoolean(true);
        // Eight threads call getBookList in a loop while the same book is fetched ten times. Every
        // round must still reach status "2", and the data must stay readable at the end.
        for (int i = 0; i < 8; i++) { // pages listing the books all through the downloads
            new Thread(() -> {
                while (listing.get()) {
                    bridge.getBookList("");
                }
            }).start();
        }
        try {
            for (int round = 0; round < 10; round++) { // fetched, then fetched again: a listing meets a download's end in some rounds only
                assertEquals("1", bridge.startDownload(id));
                WebViews.await(() -> new JSONArray(bridge.queryBookStatus("[\"" + id + "\"]")).getJSONObject(0).getString("status").equals("2"));
            }
        } finally {
            // Stops the listing threads whether or not a round failed.
            listing.set(false);
        }
        assertEquals("教育是有目的地培养人的社会活动。",
                new JSONObject(bridge.getData("{\"book_id\":\"" + id + "\",\"query_id\":\"q1\"}")).getString("content"));
    }

    @Test
    public void theHousekeepingAlarmSavesTheFetchedCatalogue() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        WebAppInterface bridge = WebViews.bridge(freshPage());
        bridge.setCurStudyType("kaoyan");
        // Before the alarm runs, the book has no stored meta, so it has no cover and there are no
        // local metas.
        assertEquals("", bridge.getCoverSrc(BOOK)); // no row for it
        assertTrue(KnowledgeMetaManager.getLocalMetas(context, "kaoyan").isEmpty());
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        assertNotNull(shadowOf(alarms).peekNextScheduledAlarm()); // armed by App as it started
        // Sending the alarm's PendingIntent by hand runs the housekeeping, which must store the
        // fetched catalogue; the cover URL appearing shows that it did.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        WebViews.await(() -> bridge.getCoverSrc(BOOK).equals("http://cdn.example/covers/politics_2027.png"));
    }
}
