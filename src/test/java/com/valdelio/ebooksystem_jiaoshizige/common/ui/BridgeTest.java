/*
 * Drives WebAppInterface the way a page's script would. Each test opens a CommonWebPageActivity on
 * a page address, gets the bridge object registered for the page, and calls its methods with JSON
 * strings. It then checks the toasts, the activities started, the javascript: URLs loaded back
 * into the WebView, or what the shared backend received. Helpers set the connectivity state, name
 * the next started activity and make a small bitmap. Later tests cover the screens the bridge
 * opens: QR scan and create, study type choice, about, the test menu and payment.
 */
package com.valdelio.ebooksystem_jiaoshizige.common.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.valdelio.ebooksystem_jiaoshizige.Backend;
import com.valdelio.ebooksystem_jiaoshizige.HostRunner;
import com.valdelio.ebooksystem_jiaoshizige.R;
import com.valdelio.ebooksystem_jiaoshizige.WebViews;
import com.valdelio.ebooksystem_jiaoshizige.common.StudyDef;
import com.valdelio.ebooksystem_jiaoshizige.feedback.CustomFeedbackActivity;
import com.valdelio.ebooksystem_jiaoshizige.knowledge.data.local.KnowledgeManager;
import com.valdelio.ebooksystem_jiaoshizige.main.channels.PersonalCenterActivity;
import com.valdelio.ebooksystem_jiaoshizige.main.ui.AboutActivity;
import com.valdelio.ebooksystem_jiaoshizige.main.ui.MainMenuActivity;
import com.valdelio.ebooksystem_jiaoshizige.main.ui.MainTabActivity;
import com.valdelio.ebooksystem_jiaoshizige.payment.PaymentActivity;
import com.valdelio.ebooksystem_jiaoshizige.qrcode.create.ui.QRCodeCreateActivity;
import com.valdelio.ebooksystem_jiaoshizige.qrcode.scan.ui.QRCodeScanActivity;
import com.valdelio.ebooksystem_jiaoshizige.studytype.SelectStudyTypeActivity;
import com.valdelio.ebooksystem_jiaoshizige.test.TestActivity;
import com.valdelio.ebooksystem_jiaoshizige.user.data.offlinestore.OfflineResourceGroupActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** The bridge's calls as a page makes them, and the screens they open. */
@RunWith(HostRunner.class)
public class BridgeTest {

    /**
     * Pages on this host get native calls. The HTTP test reads the headers, query, method and body
     * back from ECHO's responses.
     */
    static final String PAGE = "http://www.app-host.example/index.php?c=channel_ctrl&m=qa";
    static final String ECHO = "http://www.app-host.example/index.php?c=echo_ctrl&m=index";

    /**
     * Replaces the active network on the application's ConnectivityManager. Type and subtype
     * choose what getNetworkType reports: TYPE_WIFI gives wifi, and TYPE_MOBILE with
     * NETWORK_TYPE_EDGE gives 2g.
     */
    static void network(int type, int subtype) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Consumes the next started intent and names it: the class name for an explicit intent, the
     * action for an implicit one, or null when nothing was started.
     */
    static String started(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent() == null ? intent.getAction() : intent.getComponent().getClassName();
    }

    /**
     * Script the app sends to the page shows as the WebView's last loaded URL, so this returns the
     * latest callback or navigation.
     */
    static String lastJs(Activity page) {
        return shadowOf(WebViews.find(page.getWindow().getDecorView())).getLastLoadedUrl();
    }

    /**
     * A 4x4 solid red bitmap, small to encode and holding no QR code, which the blank-scan check
     * relies on.
     */
    static Bitmap picture() {
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        return bitmap;
    }

    @Test
    public void messagesStatisticsAndNavigation() throws Exception {
        CommonWebPageActivity page = WebViews.openPage(PAGE);
        WebAppInterface bridge = WebViews.bridge(page);
        bridge.toast("已保存", "long");
        assertEquals("已保存", ShadowToast.getTextOfLatestToast());
        bridge.pageError("页面出错");
        assertEquals("页面出错", ShadowToast.getTextOfLatestToast());
        // Values may come wrapped in gson_fix objects; this call is only checked not to throw.
        bridge.pageStatistic("{\"event_name\":{\"gson_fix\":\"click\"},\"value\":{\"k\":\"v\"}}");

        // Without a target, showURL starts a new page screen carrying the address as the url extra
        // and the two flags as boolean extras.
        bridge.showURL("{\"url\":\"" + ECHO + "\",\"need_titlebar\":\"1\",\"disable_back_key\":\"1\"}");
        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals(ECHO, next.getStringExtra("url"));
        assertTrue(next.getBooleanExtra("need_titlebar", false) && next.getBooleanExtra("disable_back_key", false));
        // With target self, the address loads into the current WebView and no screen is started.
        bridge.showURL("{\"url\":\"" + ECHO + "\",\"target\":\"self\"}");
        WebViews.idle(10);
        assertEquals(ECHO, lastJs(page));
        // The reload keeps the same address, so the last loaded URL is still ECHO.
        bridge.refreshOnlinePage();
        WebViews.idle(10);
        assertEquals(ECHO, lastJs(page));

        // A null argument leaves the page open; only the call with a close_animate argument below
        // finishes it.
        bridge.goBack(null); // without its arguments the page stays
        assertFalse(page.isFinishing());
        bridge.goBack("{\"close_animate\":\"pull_bottom_out\"}");
        assertTrue(page.isFinishing());
    }

    @Test
    public void appScreensOpenByAction() {
        // Wi-Fi is set first, so these actions open without the mobile-network prompt tested
        // further down.
        network(ConnectivityManager.TYPE_WIFI, 0);
        CommonWebPageActivity page = WebViews.openPage(PAGE);
        WebAppInterface bridge = WebViews.bridge(page);
        // Each pair is an action and a fragment of the url extra of the page screen it starts;
        // showAppPageByAction returns 1 for a known action.
        String[][] actions = {
                { "modify_user_info", "show_userinfo_page" }, { "setting", "setting.html" }, { "system_info", "system_info.html" },
                { "schoolbag", "schoolbag.html" }, { "recharge", "show_recharge_page" }, { "validate", "show_verify_card_page" } };
        for (String[] action : actions) {
            assertEquals("1", bridge.showAppPageByAction("{\"action\":\"" + action[0] + "\"}"));
            // The action is the assertion message, so a failure names the entry that broke.
            assertTrue(action[0], shadowOf(page).getNextStartedActivity().getStringExtra("url").contains(action[1]));
        }
        bridge.showAppPageByAction("{\"action\":\"feedback\"}");
        assertEquals(CustomFeedbackActivity.class.getName(), started(page));
        bridge.showAppPageByAction("{\"action\":\"note\"}");
        assertEquals(QRCodeScanActivity.class.getName(), started(page));
        bridge.showAppPageByAction("{\"action\":\"error_list\"}");
        assertEquals(MainMenuActivity.class.getName(), started(page));
        bridge.showAppPageByAction("{\"action\":\"cache\"}");
        assertEquals(OfflineResourceGroupActivity.class.getName(), started(page));
        // An object with no action gets 0.
        assertEquals("0", bridge.showAppPageByAction("{}"));
        bridge.showAboutPage();
        assertEquals(AboutActivity.class.getName(), started(page));
        bridge.showUserCenterPage();
        assertEquals(PersonalCenterActivity.class.getName(), started(page));
        bridge.showTestPage();
        assertEquals(TestActivity.class.getName(), started(page));
        bridge.startQRCodeScan("{}");
        assertEquals(QRCodeScanActivity.class.getName(), started(page));

        // on a mobile network the user is asked first; offline shows the network screen
        network(ConnectivityManager.TYPE_MOBILE, android.telephony.TelephonyManager.NETWORK_TYPE_UMTS);
        // On mobile data the page is not started at once: started returns null until the dialog's
        // positive button is clicked.
        bridge.showAppPageByAction("{\"action\":\"modify_user_info\"}");
        assertNull(started(page));
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        WebViews.idle(10);
        assertEquals(CommonWebPageActivity.class.getName(), started(page));
        // A null active network counts as offline. The note action then starts
        // NetworkStatusActivity, and its message is checked on a screen built from that intent.
        shadowOf((ConnectivityManager) page.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        bridge.showAppPageByAction("{\"action\":\"note\"}");
        Intent status = shadowOf(page).getNextStartedActivity();
        assertEquals(NetworkStatusActivity.class.getName(), status.getComponent().getClassName());
        NetworkStatusActivity screen = Robolectric.buildActivity(NetworkStatusActivity.class, status).setup().get();
        assertEquals("网络不给力\n请检查网络连接后重试", ((TextView) screen.findViewById(R.id.message_text)).getText().toString());
    }

    @Test
    public void theTabsShowTheirPagesWhenAPageAsks() {
        MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        // This consumes the splash intent the launcher started, so started(main) later sees only
        // what the bridge opened.
        shadowOf(main).getNextStartedActivity(); // the splash
        main.findViewById(R.id.qa_layout).performClick();
        WebViews.idle(10);
        // goDiscoverPage switches back from QA to the home tab, which shows as the home label
        // taking the selected colour.
        WebViews.bridge(main).goDiscoverPage();
        WebViews.idle(10);
        assertEquals(0xfffe710c, ((TextView) main.findViewById(R.id.home_text_view)).getCurrentTextColor());
        WebViews.bridge(main).goUserSettingPage();
        WebViews.idle(10);
        assertEquals(PersonalCenterActivity.class.getName(), started(main));
    }

    @Test
    public void keysPageArgsAndDeviceFacts() throws Exception {
        // The get_args and post_args extras come back unchanged through getGetData and
        // getPostData.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommonWebPageActivity.class)
                .putExtra("url", PAGE).putExtra("get_args", "&a=1").putExtra("post_args", "b=2");
        CommonWebPageActivity page = Robolectric.buildActivity(CommonWebPageActivity.class, intent).setup().get();
        WebViews.idle(10);
        WebAppInterface bridge = WebViews.bridge(page);
        assertEquals("&a=1", bridge.getGetData());
        assertEquals("b=2", bridge.getPostData());
        // canFixedHeightBoxScroll only has to return a value here.
        assertNotNull(bridge.canFixedHeightBoxScroll());
        // A request disabling both the back and menu keys is accepted with 1.
        assertEquals("1", bridge.setAndroidKeyStatus("{\"back_key\":\"disable\",\"menu_key\":\"disable\"}"));

        network(ConnectivityManager.TYPE_WIFI, 0);
        assertEquals("1.0-1", bridge.getAppVersion());
        // The network type is returned as a JSON string that is compared whole, so key order and
        // spacing matter.
        assertEquals("{\"network_status\":\"wifi\"}", bridge.getNetworkType());
        network(ConnectivityManager.TYPE_MOBILE, android.telephony.TelephonyManager.NETWORK_TYPE_EDGE);
        assertEquals("{\"network_status\":\"2g\"}", bridge.getNetworkType());
        // remain_rom is a string field that must parse as a positive long.
        assertTrue(Long.parseLong(new JSONObject(bridge.getDeviceInfo()).getString("remain_rom")) > 0);
        assertTrue(bridge.getSystemInfoList().startsWith("["));
        assertEquals("0", bridge.isTesting());
        bridge.voteForZaxue();
        // voteForZaxue starts an implicit view intent; openUrlInBrowser puts the given address
        // into the started intent's data.
        assertEquals(Intent.ACTION_VIEW, shadowOf(page).getNextStartedActivity().getAction());
        bridge.openUrlInBrowser("http://www.app-host.example/");
        assertEquals(Uri.parse("http://www.app-host.example/"), shadowOf(page).getNextStartedActivity().getData());
    }

    @Test
    public void anotherSiteOpensInTheBrowserAndItsPagesGetNoNativeCalls() throws Exception {
        CommonWebPageActivity page = WebViews.openPage(PAGE);
        WebView view = WebViews.find(page.getWindow().getDecorView());
        // The page's WebView must not allow universal access from file URLs.
        assertFalse(view.getSettings().getAllowUniversalAccessFromFileURLs());
        WebViewClient client = shadowOf(view).getWebViewClient();
        // Both links are overridden. A same-host link loads into this WebView and starts nothing;
        // another host leaves the WebView on ECHO and goes to the browser through a view intent.
        assertTrue(client.shouldOverrideUrlLoading(view, ECHO));
        assertEquals(ECHO, lastJs(page));
        assertNull(started(page));
        String other = "http://www.other.example/news";
        assertTrue(client.shouldOverrideUrlLoading(view, other));
        assertEquals(ECHO, lastJs(page));
        assertEquals(Uri.parse(other), shadowOf(page).getNextStartedActivity().getData());

        // Native calls must be refused both on a screen opened straight on another site and on
        // this page once its client hears it started loading another site.
        refusesNativeCalls(WebViews.bridge(WebViews.openPage(other)));
        client.onPageStarted(view, other, null); // the page moved on to another site
        refusesNativeCalls(WebViews.bridge(page));
    }

    /**
     * A refusal shows as 0 from setCurUserInfo and downloadApk, and as status -1 in the JSON from
     * httpGet and httpPost.
     */
    static void refusesNativeCalls(WebAppInterface bridge) throws Exception {
        assertEquals("0", bridge.setCurUserInfo("{\"user_id\":\"other-site\",\"session_id\":\"sid-other\"}"));
        assertEquals("-1", new JSONObject(bridge.httpGet("{\"url\":{\"gson_fix\":\"" + ECHO + "\"}}")).getString("status"));
        assertEquals("-1", new JSONObject(bridge.httpPost("{\"url\":{\"gson_fix\":\"" + ECHO + "\"},\"body\":{\"a\":\"1\"}}")).getString("status"));
        assertEquals("0", bridge.downloadApk("{\"apk_url\":\"http://downloads.example/apk/zaxue_jiaoshizige_1.apk\",\"apk_filename\":\"zaxue.apk\"}"));
    }

    @Test
    public void thePagesHttpCallsCarryItsHeadersAndTheAppsCookies() throws Exception {
        WebAppInterface bridge = WebViews.bridge(WebViews.openPage(PAGE));
        // The session id set here goes out as the ZAXUESID cookie on the page's HTTP calls.
        bridge.setCurUserInfo("{\"user_id\":\"http-user\",\"session_id\":\"sid-http\"}");
        // The header object's entries become request headers, which the echo reports with
        // lower-case names; &q=1 in the url reaches the server as query parameter q.
        JSONObject get = new JSONObject(bridge.httpGet("{\"url\":{\"gson_fix\":\"" + ECHO + "&q=1\"},\"header\":{\"X-Page\":\"qa\"}}"));
        assertEquals("200", get.getString("httpCode"));
        JSONObject echoed = new JSONObject(get.getString("serverResponse"));
        assertEquals("qa", echoed.getJSONObject("headers").getString("x-page"));
        assertTrue(echoed.getJSONObject("headers").getString("cookie").contains("ZAXUESID=sid-http"));
        assertEquals("1", echoed.getJSONObject("query").getString("q"));

        // The body object is sent form-encoded: {answer: B} arrives as answer=B.
        JSONObject post = new JSONObject(bridge.httpPost("{\"url\":{\"gson_fix\":\"" + ECHO + "\"},\"header\":{},\"body\":{\"answer\":\"B\"}}"));
        JSONObject posted = new JSONObject(post.getString("serverResponse"));
        assertEquals("POST", posted.getString("method"));
        assertEquals("answer=B", posted.getString("body"));
        // An empty body is refused before anything is sent, with status -1 and the message invalid
        // body.
        JSONObject empty = new JSONObject(bridge.httpPost("{\"url\":{\"gson_fix\":\"" + ECHO + "\"},\"body\":{}}"));
        assertEquals("-1", empty.getString("status"));
        assertEquals("invalid body", empty.getString("message"));
    }

    @Test
    public void aPictureFromTheCameraOrAlbumReachesThePageAndIsUploaded() throws Exception {
        final CommonWebPageActivity page = WebViews.openPage(PAGE);
        WebAppInterface bridge = WebViews.bridge(page);
        // openCam returns 1 and starts the camera for a result with an output URI. The test writes
        // the picture to that URI itself, as a camera would, before reporting RESULT_OK.
        assertEquals("1", bridge.openCam("{\"call_id\":\"cam-1\"}", null));
        Intent camera = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (java.io.OutputStream out = page.getContentResolver().openOutputStream(output)) {
            picture().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(page).receiveResult(camera, Activity.RESULT_OK, null);
        // The result reaches the page as onGetImageFinish with the call id, 0 and an empty string,
        // then the image as a PNG data URI. The data must stay on one line so the call remains a
        // single javascript: URL.
        assertTrue(lastJs(page), lastJs(page).startsWith("javascript:onGetImageFinish('cam-1','0','','data:image/png;base64,iVBOR"));
        assertFalse(lastJs(page).contains("\n"));

        assertEquals("1", bridge.openAlbum("{\"call_id\":\"album-1\"}", null));
        Intent album = shadowOf(page).getNextStartedActivityForResult().intent;
        File chosen = new File(page.getCacheDir(), "chosen.png");
        try (FileOutputStream out = new FileOutputStream(chosen)) {
            picture().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The album result carries the chosen file as its data URI; the file sits in the app's
        // cache dir, where the app can read it.
        shadowOf(page).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
        assertTrue(lastJs(page).startsWith("javascript:onGetImageFinish('album-1','0',''"));

        // The uploads folder may not exist before the first upload, hence the count of 0 in that
        // case.
        int uploads = Backend.SERVER.uploads().exists() ? Backend.SERVER.uploads().list().length : 0;
        Throwable[] crash = new Throwable[1];
        // The upload runs off the test thread, where an exception would not fail the test; the
        // default handler records it so it can be checked after await.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        bridge.uploadImage("", null); // no arguments: nothing is uploaded, and nothing breaks
        assertEquals("1", bridge.uploadImage("{\"call_id\":\"up-1\",\"token\":\"t-1\"}", null));
        WebViews.await(() -> lastJs(page).startsWith("javascript:onUploadImageFinish"));
        assertNull(crash[0]);
        // A finished upload reports the call id, 0 and an empty string, and the server then holds
        // exactly one more file.
        assertEquals("javascript:onUploadImageFinish('up-1','0','')", lastJs(page));
        assertEquals(uploads + 1, Backend.SERVER.uploads().list().length);
    }

    @Test
    public void qrCodesAreReadAndMadeTheStudyTypeIsChosenAndAboutShowsTheVersion() throws Exception {
        String url = "http://www.app-host.example/index.php?c=channel_ctrl&m=qa";
        QRCodeScanActivity scan = Robolectric.buildActivity(QRCodeScanActivity.class).setup().get();
        Intent camera = shadowOf(scan).getNextStartedActivityForResult().intent;
        // The QR code is drawn pixel by pixel from the BitMatrix into a 200x200 bitmap (set
        // modules black) and handed back as the camera's data extra.
        BitMatrix matrix = new QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, 200, 200);
        Bitmap photo = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 200; x++) {
                photo.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        shadowOf(scan).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        // A link read from a code opens a page screen on that address.
        assertEquals(url, shadowOf(scan).getNextStartedActivity().getStringExtra("url"));
        QRCodeScanActivity blank = Robolectric.buildActivity(QRCodeScanActivity.class).setup().get();
        // The red picture holds no code, so the not-found toast is shown.
        shadowOf(blank).receiveResult(shadowOf(blank).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().putExtra("data", picture()));
        assertEquals("没有找到二维码", ShadowToast.getTextOfLatestToast());

        QRCodeCreateActivity create = Robolectric.buildActivity(QRCodeCreateActivity.class).setup().get();
        // With the text field still empty, create makes no image.
        create.findViewById(R.id.qrcode_create_btn).performClick();
        assertNull(((ImageView) create.findViewById(R.id.qrcode_image)).getDrawable());
        ((EditText) create.findViewById(R.id.qrcode_text_edit)).setText(url);
        create.findViewById(R.id.qrcode_create_btn).performClick();
        assertNotNull(((ImageView) create.findViewById(R.id.qrcode_image)).getDrawable());
        ((EditText) create.findViewById(R.id.qrcode_text_edit)).setText("教师资格 第3章 练习");
        create.findViewById(R.id.qrcode_create_btn).performClick();
        Bitmap made = ((BitmapDrawable) ((ImageView) create.findViewById(R.id.qrcode_image)).getDrawable()).getBitmap();
        QRCodeScanActivity read = Robolectric.buildActivity(QRCodeScanActivity.class).setup().get();
        shadowOf(read).receiveResult(shadowOf(read).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().putExtra("data", made));
        assertEquals("教师资格 第3章 练习", ShadowToast.getTextOfLatestToast()); // a text, not a link: shown as it reads

        SelectStudyTypeActivity choose = Robolectric.buildActivity(SelectStudyTypeActivity.class).setup().get();
        // Item 1 is the teacher type; clicking it stores STUDY_TYPE_TEACHER as the current study
        // type and finishes the screen.
        assertEquals("教师资格", choose.getListAdapter().getItem(1));
        choose.getListView().performItemClick(null, 1, 1);
        assertEquals(StudyDef.StudyType.STUDY_TYPE_TEACHER, KnowledgeManager.getCurStudyType(choose));
        assertTrue(choose.isFinishing());

        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("版本号：1.0-1", ((TextView) about.findViewById(R.id.about_version_text)).getText().toString());
    }

    @Test
    public void theTestMenuOpensItsEntriesAndPaymentStaysUnpaid() throws Exception {
        TestActivity menu = Robolectric.buildActivity(TestActivity.class).setup().get();
        ExpandableListView list = (ExpandableListView) menu.findViewById(R.id.test_list_view);
        // Each row is a group, a child and the activity that entry starts; two activities are
        // named by string because their classes are not imported here.
        String[][] entries = { { "0", "0", PaymentActivity.class.getName() }, { "1", "0", "com.valdelio.ebooksystem_jiaoshizige.mediaplay.vitamio.VitamioListActivity" },
                { "3", "0", QRCodeScanActivity.class.getName() }, { "3", "1", QRCodeCreateActivity.class.getName() },
                { "4", "0", OfflineResourceGroupActivity.class.getName() }, { "5", "0", "com.valdelio.ebooksystem_jiaoshizige.pdf.ChoosePDFActivity" } };
        for (String[] entry : entries) { // 0/1 would open a page on a fixed address and is not run
            int group = Integer.parseInt(entry[0]), child = Integer.parseInt(entry[1]);
            list.expandGroup(group);
            // The group is expanded first so its children are in the list; getFlatListPosition
            // turns the packed group/child pair into the row the click needs.
            int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
            list.performItemClick(new View(menu), flat, 0);
            assertEquals(entry[2], started(menu));
        }

        PaymentActivity pay = Robolectric.buildActivity(PaymentActivity.class).setup().get();
        pay.findViewById(R.id.payment_pay_btn).performClick();
        // The result text is set after background work, so await polls until it is non-empty
        // before the unpaid text is compared.
        WebViews.await(() -> ((TextView) pay.findViewById(R.id.payment_result_text)).getText().length() > 0);
        assertEquals("支付未完成", ((TextView) pay.findViewById(R.id.payment_result_text)).getText().toString());
    }
}
