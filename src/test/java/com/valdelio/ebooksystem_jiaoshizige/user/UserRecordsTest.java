/*
 * Tests of the WebAppInterface methods that a page uses to keep bookmarks, collections, per-user
 * data, global settings and the logged-in user. Each test opens a fresh CommonWebPageActivity at
 * PAGE, calls the bridge with JSON strings, and checks the strings it returns: "1" for done, "0"
 * for nothing done, "" for no value. Book and user ids get a nanoTime suffix, so records left in
 * the store by other tests cannot change the counts checked here.
 */
package com.valdelio.ebooksystem_jiaoshizige.user;

import static org.junit.Assert.*;

import android.content.Intent;

import com.valdelio.ebooksystem_jiaoshizige.HostRunner;
import com.valdelio.ebooksystem_jiaoshizige.WebViews;
import com.valdelio.ebooksystem_jiaoshizige.common.ui.WebAppInterface;
import com.valdelio.ebooksystem_jiaoshizige.utils.PreferencesCookieStore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.List;

/** The user's records as a page keeps them through the bridge. */
@RunWith(HostRunner.class)
public class UserRecordsTest {

    static final String PAGE = "http://www.app-host.example/index.php?c=channel_ctrl&m=qa";

    static WebAppInterface bridge() {
        // Every call opens a new page and returns that page's bridge, so a test keeps the result
        // instead of calling this again.
        return WebViews.bridge(WebViews.openPage(PAGE));
    }

    @Test
    public void bookmarksAreAddedUpdatedListedAndRemoved() throws Exception {
        WebAppInterface bridge = bridge();
        String book = "book-" + System.nanoTime();
        String first = bridge.addBookmark("{\"book_id\":\"" + book + "\",\"bookmark_name\":\"第一章\",\"target_id\":\"t1\",\"type\":\"bookmark\"}");
        String progress = bridge.addBookmark("{\"book_id\":\"" + book + "\",\"bookmark_name\":\"读到这里\",\"target_id\":\"t2\",\"type\":\"progress\"}");
        // The new bookmark id has 36 characters, the same length as a hyphenated UUID's text.
        assertEquals(36, first.length());
        // An update that names an existing bookmark_id returns that same id.
        assertEquals(first, bridge.updateBookmark("{\"book_id\":\"" + book + "\",\"bookmark_id\":\"" + first + "\",\"bookmark_name\":\"第一章 改\",\"target_id\":\"t1\",\"type\":\"bookmark\"}"));

        // Without a filter both entries come back. The type and target_id filters each narrow the
        // list to one entry.
        JSONArray all = new JSONArray(bridge.getBookmarkList("{\"book_id\":\"" + book + "\"}"));
        assertEquals(2, all.length());
        JSONArray marks = new JSONArray(bridge.getBookmarkList("{\"book_id\":\"" + book + "\",\"type\":\"bookmark\"}"));
        assertEquals(1, marks.length());
        assertEquals("第一章 改", marks.getJSONObject(0).getString("bookmark_name"));
        // Updating sets update_time to a positive value.
        assertTrue(marks.getJSONObject(0).getLong("update_time") > 0);
        assertEquals(1, new JSONArray(bridge.getBookmarkList("{\"book_id\":\"" + book + "\",\"target_id\":\"t2\"}")).length());

        // bookmark_ids is a JSON array written as a string inside the JSON object, hence the
        // escaped quotes. Both ids are removed in one call.
        assertEquals("1", bridge.removeBookmark("{\"book_id\":\"" + book + "\",\"bookmark_ids\":\"[\\\"" + first + "\\\",\\\"" + progress + "\\\"]\"}"));
        assertEquals("[]", bridge.getBookmarkList("{\"book_id\":\"" + book + "\"}"));
        // An update without a bookmark_id returns an empty string instead of an id.
        assertEquals("", bridge.updateBookmark("{\"book_id\":\"" + book + "\"}"));
    }

    @Test
    public void collectionsAreAddedListedAndRemovedByQueryId() throws Exception {
        WebAppInterface bridge = bridge();
        String book = "book-" + System.nanoTime();
        bridge.addCollection("{\"book_id\":\"" + book + "\",\"content_query_id\":\"q1\",\"content\":\"实事求是\",\"type\":\"sentence\"}");
        bridge.addCollection("{\"book_id\":\"" + book + "\",\"content_query_id\":\"q2\",\"content\":\"物质\",\"type\":\"word\"}");
        assertEquals(2, new JSONArray(bridge.getCollectionList("{\"book_id\":\"" + book + "\"}")).length());
        JSONArray words = new JSONArray(bridge.getCollectionList("{\"book_id\":\"" + book + "\",\"type\":\"word\"}"));
        assertEquals("物质", words.getJSONObject(0).getString("content"));
        // q1 is listed twice, yet only 2 collections come back, so duplicate query ids do not
        // duplicate results.
        JSONArray byIds = new JSONArray(bridge.getCollectionList("{\"book_id\":\"" + book + "\",\"query_ids\":\"[\\\"q1\\\",\\\"q1\\\",\\\"q2\\\"]\"}"));
        assertEquals(2, byIds.length());

        // Collections are removed by content_query_id, and only the q2 entry may remain.
        assertEquals("1", bridge.removeCollectionList("{\"book_id\":\"" + book + "\",\"query_ids\":\"[\\\"q1\\\"]\"}"));
        JSONArray left = new JSONArray(bridge.getCollectionList("{\"book_id\":\"" + book + "\"}"));
        assertEquals(1, left.length());
        assertEquals("q2", left.getJSONObject(0).getString("content_query_id"));
    }

    @Test
    public void userDataIsSetReadInBatchAndDeletedPerUser() throws Exception {
        WebAppInterface bridge = bridge();
        // A unique user id keeps this test's data apart from data kept for other users.
        bridge.setCurUserInfo("{\"user_id\":\"data-user-" + System.nanoTime() + "\"}");
        // Values are stored as strings, so the text "[1,2]" comes back unchanged.
        assertEquals("1", bridge.setUserData("{\"error_list\":\"[1,2]\",\"last_page\":\"12\"}"));
        assertEquals("[1,2]", bridge.getUserData("{\"key\":\"error_list\"}"));
        // Setting only last_page overwrites that key and leaves error_list in place.
        assertEquals("1", bridge.setUserData("{\"last_page\":\"13\"}"));
        // Keys with no value are returned in the batch as empty strings.
        JSONObject batch = new JSONObject(bridge.getBatchUserData("[\"error_list\",\"last_page\",\"none\"]"));
        assertEquals("13", batch.getString("last_page"));
        assertEquals("", batch.getString("none"));
        assertEquals("1", bridge.deleteUserData("{\"key\":\"error_list\"}"));
        assertEquals("", bridge.getUserData("{\"key\":\"error_list\"}"));
        // Deleting a key that is already gone returns "0", and so does setting an empty object.
        assertEquals("0", bridge.deleteUserData("{\"key\":\"error_list\"}"));
        assertEquals("0", bridge.setUserData("{}"));

        // After switching to another user, the first user's last_page is no longer visible.
        bridge.setCurUserInfo("{\"user_id\":\"other-" + System.nanoTime() + "\"}");
        assertEquals("", bridge.getUserData("{\"key\":\"last_page\"}"));
    }

    @Test
    public void globalDataIsKeptAndTheRenderModeIsBroadcast() throws Exception {
        WebAppInterface bridge = bridge();
        // Setting render-mode sends a broadcast with the rendermode action, which the last
        // recorded broadcast must carry.
        assertEquals("1", bridge.setGlobalData("{\"font-size\":\"large\",\"render-mode\":\"night\"}"));
        JSONObject values = new JSONObject(bridge.getGlobalData("[\"font-size\",\"render-mode\",\"unset\"]"));
        assertEquals("large", values.getString("font-size"));
        assertEquals("night", values.getString("render-mode"));
        // getGlobalData leaves out unknown keys, unlike getBatchUserData, which maps them to "".
        assertFalse(values.has("unset"));
        List<Intent> sent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals("com.valdelio.ebooksystem_jiaoshizige.rendermode", sent.get(sent.size() - 1).getAction());
        // An empty request string returns an empty object rather than failing.
        assertEquals("{}", bridge.getGlobalData(""));
    }

    @Test
    public void theCurrentUserLogsInWithASessionCookieAndLogsOut() throws Exception {
        WebAppInterface bridge = bridge();
        // User info without a user_id is rejected with "0".
        assertEquals("0", bridge.setCurUserInfo("{\"user_name\":\"无名\"}"));
        assertEquals("1", bridge.setCurUserInfo("{\"user_id\":\"u100\",\"user_name\":\"赵六\",\"balance\":\"8.5\",\"mobile\":\"13800000000\",\"session_id\":\"s-100\"}"));
        JSONObject user = new JSONObject(bridge.getCurUserInfo());
        assertEquals("赵六", user.getString("user_name"));
        assertEquals("8.5", user.getString("balance"));
        assertEquals("13800000000", user.getString("mobile"));
        // The cookie store may hold other cookies, so the loop ORs a match over all of them. It
        // looks for the session_id stored under the ZAXUESID name.
        boolean cookie = false;
        for (org.apache.http.cookie.Cookie c : new PreferencesCookieStore(RuntimeEnvironment.getApplication()).getCookies()) {
            cookie |= c.getName().equals("ZAXUESID") && c.getValue().equals("s-100");
        }
        assertTrue(cookie);
        assertEquals("1", bridge.curUserLogout());
        // After logout, the current user info no longer contains the name that was logged in.
        assertFalse(bridge.getCurUserInfo().contains("赵六"));
    }
}
