package com.valdelio.ebooksystem_jiaoshizige.utils;

import android.content.Context;
import android.util.Log;

import com.valdelio.ebooksystem_jiaoshizige.app.App;
import com.valdelio.ebooksystem_jiaoshizige.app.AppFeedbackResponse;
import com.valdelio.ebooksystem_jiaoshizige.app.AppInfo;
import com.valdelio.ebooksystem_jiaoshizige.app.AppVersionInfo;
import com.valdelio.ebooksystem_jiaoshizige.common.ui.WebResponse;
import com.valdelio.ebooksystem_jiaoshizige.user.logic.UserInfo;
import com.valdelio.ebooksystem_jiaoshizige.user.logic.UserManager;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class WebUtil {
    private static final String TAG = WebUtil.class.getSimpleName();

    /**
     * Stays null until setContext runs. It is then shared by every caller and passed to AppInfo,
     * DeviceUtil and UserManager by the cookie helpers below.
     */
    private static Context context = null;

    /**
     * Replaces the shared context for all later calls on every thread, so it should be set once,
     * early, before any request that builds cookies.
     */
    public static void setContext(Context context) {
        WebUtil.context = context;
    }

    //using android version of http client
    public String crawl(String url) {
        // Plain GET that skips checkHeaders, so no User-Agent or Cookie header is added. url must
        // be non-null because equals runs before the try, and an empty url returns "" without
        // sending anything.
        String result = "";
        if (url.equals(""))
            return result;

        HttpGet httpRequest = new HttpGet(url);
        try {
            HttpClient httpClient = new DefaultHttpClient();
            HttpResponse httpResponse = httpClient.execute(httpRequest);
            // On any status other than 200 the body is not read and result stays "".
            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                // EntityUtils.toString decodes with the charset the entity declares, or ISO-8859-1
                // when it declares none.
                result = EntityUtils.toString(httpResponse.getEntity());
            } else
                Log.e(TAG, "Error Response" + httpResponse.getStatusLine().toString());
        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage());
        }
        return result;
    }

    public AppVersionInfo getLatestVersion(String url) {
        String jsonData = crawl(url);
        // crawl returns "" on any failure, and Gson gives null for empty input, so callers get
        // null then.
        return new Gson().fromJson(jsonData, AppVersionInfo.class);
    }

    public AppFeedbackResponse postFeedback(String url, List<NameValuePair> data) {
        HttpPost httpRequest = new HttpPost(url);

        String jsonData = "";
        try {
            // Form-encodes the pairs as UTF-8. Like crawl, this request gets no User-Agent or
            // cookies from checkHeaders.
            httpRequest.setEntity(new UrlEncodedFormEntity(data, HTTP.UTF_8));  //只有post才能设置Entity
            DefaultHttpClient httpClient = getHttpClient();
            HttpResponse httpResponse = httpClient.execute(httpRequest);
            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                jsonData = EntityUtils.toString(httpResponse.getEntity());
            } else
                Log.e(TAG, "Error Response" + httpResponse.getStatusLine().toString());
        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage());
        }
        // When the status is not 200 or the request fails, jsonData is still "", so the caller
        // gets null.
        return new Gson().fromJson(jsonData, AppFeedbackResponse.class);
    }


    /**
     * Builds a fresh client on each call and shares nothing, so cookies set by one response stay
     * out of the client's store for the next request.
     */
    private static DefaultHttpClient getHttpClient() {
        return new DefaultHttpClient();
    }

    //User-Agent added !
    private static void checkHeaders(HttpRequestBase httpRequest) {
        // The agent is the system http.agent followed by a space and the app suffix, e.g.
        // "Dalvik/2.1.0 (Linux)" gives "Dalvik/2.1.0 (Linux) android.zaxue.zaxue_android". If
        // http.agent is missing, the value starts with a space.
        String generalUserAgent = System.getProperty("http.agent");
        String additionalUserAgent = "android.zaxue.zaxue_android";
        String finalUserAgent = "";
        if (generalUserAgent != null && !generalUserAgent.equals("")) {
            finalUserAgent += generalUserAgent;
        }
        if (additionalUserAgent != null && !additionalUserAgent.equals("")) {
            finalUserAgent += " " + additionalUserAgent;
        }

        String uaName = "User-Agent";
        // setHeader replaces any User-Agent a caller added from its header map, so this value
        // always wins.
        if (httpRequest.containsHeader(uaName))
            httpRequest.setHeader(uaName, finalUserAgent);
        else
            httpRequest.addHeader(uaName, finalUserAgent);

        String cookieName = "Cookie";
        String cookieValue = getCookieStr();
        // A Cookie header is set only when getCookieStr yields text, and then it replaces any
        // Cookie the caller supplied.
        if (cookieValue != null && cookieValue.length() > 0) {
            if (httpRequest.containsHeader(cookieName))
                httpRequest.setHeader(cookieName, cookieValue);
            else
                httpRequest.addHeader(cookieName, cookieValue);
        }
    }

    public static String httpGet(String url) {
        // Reads the body whatever the status code, so error pages come back as content. Any
        // exception yields "".
        String result = "", line;
        try {
            DefaultHttpClient httpClient = getHttpClient();
            HttpGet httpRequest = new HttpGet(url);
            checkHeaders(httpRequest);

            HttpResponse httpResponse = httpClient.execute(httpRequest);
            updateLastCookies(httpClient);
            HttpEntity httpEntity = httpResponse.getEntity();
            InputStream inputStream = httpEntity.getContent();
            BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
            // readLine strips line breaks and the lines are joined with nothing between them, so a
            // body "a\nb" becomes "ab". The bytes are decoded with the platform default charset.
            while ((line = br.readLine()) != null) {
                result += line;
            }
        } catch (Exception e) {
            result = "";
            Log.d(TAG, "http-exception" + e.getMessage());
        }
        return result;
    }

    /**
     * Works like httpGet(String) but stops reading once the collected text reaches maxStrLength.
     */
    public static String httpGetWithLengthLimit(String url, int maxStrLength) {
        String result = "", line;
        try {
            DefaultHttpClient httpClient = getHttpClient();
            HttpGet httpRequest = new HttpGet(url);
            checkHeaders(httpRequest);

            HttpResponse httpResponse = httpClient.execute(httpRequest);
            updateLastCookies(httpClient);
            HttpEntity httpEntity = httpResponse.getEntity();
            InputStream inputStream = httpEntity.getContent();
            BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
            while ((line = br.readLine()) != null) {
                // The check runs before each append, so the result can overshoot by up to one
                // line: with a limit of 10 and 8-character lines, 8 < 10 lets the second line in,
                // giving 16, and then the loop stops. A limit of 0 returns "".
                if (result.length() >= maxStrLength) {  // string size limit
                    break;
                }
                result += line;
            }
        } catch (Exception e) {
            result = "";
            Log.d(TAG, "http-exception" + e.getMessage());
        }
        return result;
    }

    public static String httpGet(String url, Map<String, String> header) {
        String result = "", line;
        try {
            HttpGet httpRequest = new HttpGet(url);
            // Entries with a null or empty key or value are skipped. Caller headers go in with
            // addHeader, and checkHeaders then overrides User-Agent and Cookie.
            if (header != null && header.size() > 0) {
                for (String key : header.keySet()) {
                    if (key == null || key.equals(""))
                        continue;
                    String value = header.get(key);
                    if (value == null || value.equals(""))
                        continue;
                    httpRequest.addHeader(key, value);
                }
            }
            checkHeaders(httpRequest);

            DefaultHttpClient httpClient = getHttpClient();
            checkHeaders(httpRequest);
            HttpResponse httpResponse = httpClient.execute(httpRequest);
            updateLastCookies(httpClient);
            HttpEntity httpEntity = httpResponse.getEntity();
            InputStream inputStream = httpEntity.getContent();
            BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
            while ((line = br.readLine()) != null) {
                result += line;
            }
        } catch (Exception e) {
            result = "";
            Log.d(TAG, "http-exception" + e.getMessage());
        }
        return result;
    }

    /**
     * Same request as httpGet with headers, but the status code and body go into a WebResponse.
     * status and message are set only on an exception, so a non-200 reply still carries its body.
     */
    public static WebResponse httpGetForJS(String url, Map<String, String> header) {
        WebResponse webResponse = new WebResponse();
        String result = "", line;
        try {
            HttpGet httpRequest = new HttpGet(url);
            if (header != null && header.size() > 0) {
                for (String key : header.keySet()) {
                    if (key == null || key.equals(""))
                        continue;
                    String value = header.get(key);
                    if (value == null || value.equals(""))
                        continue;
                    httpRequest.addHeader(key, value);
                }
            }
            checkHeaders(httpRequest);

            DefaultHttpClient httpClient = getHttpClient();
            checkHeaders(httpRequest);
            HttpResponse httpResponse = httpClient.execute(httpRequest);
            // httpCode is stored before the body is read, so if reading then fails the code
            // survives while serverResponse is reset to "".
            webResponse.httpCode = "" + httpResponse.getStatusLine().getStatusCode();
            updateLastCookies(httpClient);
            HttpEntity httpEntity = httpResponse.getEntity();
            InputStream inputStream = httpEntity.getContent();
            BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
            while ((line = br.readLine()) != null) {
                result += line;
            }
            webResponse.serverResponse = result;
        } catch (Exception e) {
            webResponse.status = "-1";
            webResponse.message = e.getLocalizedMessage();
            webResponse.serverResponse = "";
            e.printStackTrace();
        }
        return webResponse;
    }

    public static String httpPost(String url, Map<String, String> header, List<NameValuePair> data) {
        // A null or empty url returns null without a request. Every other failure, including a
        // non-200 status, returns "", so callers can tell the two cases apart.
        String result = null;
        if (url == null || url.equals("")) {
            return result;
        }
        result = "";
        try {
            HttpPost httpRequest = new HttpPost(url);  //Get请求不能设置Entity
            //系统默认cookie, 优先级最高
            if (header != null && header.size() > 0) {
                for (String key : header.keySet()) {
                    if (key == null || key.equals(""))
                        continue;
                    String value = header.get(key);
                    if (value == null || value.equals(""))
                        continue;
                    httpRequest.addHeader(key, value);
                }
            }
            checkHeaders(httpRequest);
            // With null data the POST is sent with no body.
            if (data != null) {
                httpRequest.setEntity(new UrlEncodedFormEntity(data, HTTP.UTF_8));  //只有post才能设置Entity
            }
            DefaultHttpClient httpClient = getHttpClient();
            HttpResponse httpResponse = httpClient.execute(httpRequest);
            updateLastCookies(httpClient);
            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                // Only a 200 reply is read. Other statuses are logged with the url and leave "".
                result = EntityUtils.toString(httpResponse.getEntity());
            } else {
                Log.e(TAG, "httpPost(), response status: " + httpResponse.getStatusLine().toString() + ", url: " + url);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "httpPost() error: " + e.getMessage());
        }
        return result;
    }

    /**
     * Same as the plain httpPost, except a 200 body is streamed through the given Cipher before it
     * is turned into text. The caller must pass a cipher that is already initialised for the mode
     * the response needs.
     */
    public static String httpPost(String url, Map<String, String> header, List<NameValuePair> data, Cipher cipher) {
        String result = null;
        if (url == null || url.equals("")) {
            return result;
        }
        ByteArrayOutputStream baos = null;
        CipherInputStream cipherInputStream = null;
        result = "";
        try {
            HttpPost httpRequest = new HttpPost(url);  //Get请求不能设置Entity
            //系统默认cookie, 优先级最高
            if (header != null && header.size() > 0) {
                for (String key : header.keySet()) {
                    if (key == null || key.equals(""))
                        continue;
                    String value = header.get(key);
                    if (value == null || value.equals(""))
                        continue;
                    httpRequest.addHeader(key, value);
                }
            }
            checkHeaders(httpRequest);
            if (data != null) {
                httpRequest.setEntity(new UrlEncodedFormEntity(data, HTTP.UTF_8));  //只有post才能设置Entity
            }
            DefaultHttpClient httpClient = getHttpClient();
            HttpResponse httpResponse = httpClient.execute(httpRequest);
            updateLastCookies(httpClient);
            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                baos = new ByteArrayOutputStream();
                cipherInputStream = new CipherInputStream(httpResponse.getEntity().getContent(), cipher);
                // Decrypted bytes are copied 512 at a time until read reports the end of the
                // stream.
                byte[] readBytes = new byte[512];
                int readedBytesLen = 0;
                while ((readedBytesLen = cipherInputStream.read(readBytes)) > 0) {
                    baos.write(readBytes, 0, readedBytesLen);
                }
                // The decrypted bytes are decoded with the platform default charset.
                result = baos.toString();
            } else {
                Log.e(TAG, "httpPost(), response status: " + httpResponse.getStatusLine().toString() + ", url: " + url);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "httpPost() error: " + e.getMessage());
        } finally {
            if (baos != null) {
                try {
                    baos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (cipherInputStream != null) {
                try {
                    cipherInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    public static WebResponse httpPostForJS(String url, Map<String, String> header, List<NameValuePair> data) {
        WebResponse webResponse = new WebResponse();
        try {
            String result = "";
            if (url == null || url.equals("")) {
                webResponse.status = "-1";
                webResponse.message = "invalid url";
                webResponse = null;
            } else {
                HttpPost httpRequest = new HttpPost(url);  //Get请求不能设置Entity
                //系统默认cookie, 优先级最高
                if (header != null && header.size() > 0) {
                    for (String key : header.keySet()) {
                        if (key == null || key.equals(""))
                            continue;
                        String value = header.get(key);
                        if (value == null || value.equals(""))
                            continue;
                        httpRequest.addHeader(key, value);
                    }
                }
                checkHeaders(httpRequest);
                if (data != null) {
                    httpRequest.setEntity(new UrlEncodedFormEntity(data, HTTP.UTF_8));  //只有post才能设置Entity
                }
                DefaultHttpClient httpClient = getHttpClient();
                HttpResponse httpResponse = httpClient.execute(httpRequest);
                // The numeric status goes in as a string, e.g. "200", before the body is read.
                webResponse.httpCode = "" + httpResponse.getStatusLine().getStatusCode();
                updateLastCookies(httpClient);
                if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    result = EntityUtils.toString(httpResponse.getEntity());
                } else {
                    // On a non-200 status the body is not read, so serverResponse becomes ""
                    // alongside status "-1".
                    webResponse.status = "-1";
                    webResponse.message = "http_code is not 200";
                    Log.e(TAG, "httpPost(), response status: " + httpResponse.getStatusLine().toString() + ", url: " + url);
                }
                webResponse.serverResponse = result == null ? "" : result;

            }
        } catch (Exception e) {
            webResponse.status = "-1";
            webResponse.message = e.getLocalizedMessage();
            webResponse.serverResponse = "";
            e.printStackTrace();
        }
        return webResponse;
    }

    private static CookieStore getLastCookieStore() {
        /* 自定义cookie策略 */
        return new PreferencesCookieStore(App.getInstance().getApplicationContext());
    }

    private static boolean updateLastCookies(DefaultHttpClient httpClient) {
        return true;
    }

    public static String getCookieStr() {
        // Builds the Cookie header value. Stored cookies come first, in store order. Six managed
        // names (tag1 and the five zaxue_* ones) have their stored value replaced by a freshly
        // computed one, and any managed name absent from the store is appended afterwards.
        // Example: a store holding sid=abc and zaxue_uid=old gives "sid=abc; zaxue_uid=<current>;
        // tag1=1; zaxue_did=...; zaxue_app_name=...; zaxue_app_channel=...;
        // zaxue_app_version=...".
        StringBuilder sb = new StringBuilder();
        // flags begin
        boolean shouldAddTag1 = true;
        // Each flag starts true and is cleared when the stored list already holds that name, so
        // that name is not appended a second time after the loop.
        boolean shouldAddZaxueDeviceId = true;
        boolean shouldAddAppName = true;
        boolean shouldAddChannel = true;
        boolean shouldAddAppVersion = true;
        boolean shouldAddZaxueUserId = true;
        // flags end

        String tag1Str = WebUtil.cookieStrForZaxueTag1();
        Context context = App.getInstance().getApplicationContext();
        PreferencesCookieStore cookies = new PreferencesCookieStore(context);
        List<Cookie> list = cookies.getCookies();
        if (list != null && list.size() > 0) {
            for (Cookie cookie : list) {
                // Null entries in the stored list are skipped.
                if (cookie == null) continue;
                String cookieStr = cookie.getValue();
                // checker 1
                if (cookie.getName().equals("tag1")) {
                    // The stored tag1 value is kept only when tag1Str is empty.
                    // cookieStrForZaxueTag1 as shown always returns "tag1=1", so the stored value
                    // is replaced.
                    cookieStr = tag1Str != null && tag1Str.length() > 0 ? tag1Str : cookieStr;
                    shouldAddTag1 = false;
                }
                // checker 2
                if (cookie.getName().equals("zaxue_did")) {
                    cookieStr = cookieStrForZaxueDeviceId();
                    shouldAddZaxueDeviceId = false;
                }
                // checker 3
                if (cookie.getName().equals("zaxue_app_name")) {
                    cookieStr = cookieStrForAppName();
                    shouldAddAppName = false;
                }
                // checker 4
                if (cookie.getName().equals("zaxue_app_channel")) {
                    cookieStr = cookieStrForAppChannel();
                    shouldAddChannel = false;
                }
                // checker 5
                if (cookie.getName().equals("zaxue_app_version")) {
                    cookieStr = cookieStrForAppVersion();
                    shouldAddAppVersion = false;
                }
                // checker 6
                if (cookie.getName().equals("zaxue_uid")) {
                    cookieStr = cookieStrForZaxueUId();
                    shouldAddZaxueUserId = false;
                }

                /* normal checker: the managed names' helpers above already give name=value */
                String resultStr = (cookieStr.startsWith(cookie.getName() + "=") ? cookieStr : cookie.getName() + "=" + cookieStr) + "; ";
                // A value that already starts with its own name and "=" is used as is, so a cookie
                // "a" whose value is "a=1" gives "a=1; " and not "a=a=1; ". Other values are
                // written as name=value, e.g. "sid=abc; ".
                sb.append(resultStr);
            }
        }
        /* add tag1 */
        if (shouldAddTag1 && (tag1Str != null && tag1Str.length() > 0)) {
            sb.append(tag1Str + "; ");
        }

        /* add zaxue_did */
        if (shouldAddZaxueDeviceId) {
            // Appended even when the device id is null, giving "zaxue_did=".
            sb.append(cookieStrForZaxueDeviceId() + "; ");
        }

        /* add zaxue_app_name */
        if (shouldAddAppName) {
            sb.append(cookieStrForAppName() + "; ");
        }

        /* add zaxue_app_channel */
        if (shouldAddChannel) {
            sb.append(cookieStrForAppChannel() + "; ");
        }

        /* add zaxue_app_version */
        if (shouldAddAppVersion) {
            sb.append(cookieStrForAppVersion() + "; ");
        }

        /* add zaxue_uid */
        if (shouldAddZaxueUserId) {
            // With no signed-in user this appends "zaxue_uid=" with an empty id.
            sb.append(cookieStrForZaxueUId() + "; ");
        }

        // Every pair above ends with "; ", and the whole string is passed to StringUtil.trim with
        // that separator.
        return StringUtil.trim(sb.toString(), "; ");
    }

    public static String cookieStrForZaxueTag1() {
        // tag1 is the fixed "1", so the result is always "tag1=1" and the null branch is never
        // taken.
        String tag1 = "1";
        String result = null;

        if (tag1 != null && tag1.length() > 0) {
            result = new StringBuilder().append("tag1=").append(tag1 == null ? "" : tag1).toString();
        }
        return result;
    }

    public static String cookieStrForZaxueDeviceId() {
        // A null device id from AppInfo becomes an empty value, e.g. "zaxue_did=".
        String deviceId = AppInfo.zaxueDeviceId(WebUtil.context);

        StringBuilder sb = new StringBuilder().append("zaxue_did=").append(deviceId == null ? "" : deviceId);
        return sb.toString();
    }

    public static String cookieStrForAppName() {
        String appName = "zaxue_jiaoshizige_android";
        StringBuilder sb = new StringBuilder().append("zaxue_app_name=").append(appName == null ? "" : appName);
        return sb.toString();
    }

    public static String cookieStrForAppChannel() {
        // A null channel becomes an empty value rather than the text "null".
        String channel = AppInfo.channel(WebUtil.context);
        StringBuilder sb = new StringBuilder().append("zaxue_app_channel=").append(channel == null ? "" : channel);
        return sb.toString();
    }

    public static String cookieStrForAppVersion() {

        StringBuilder sb = new StringBuilder();
        try {
            String appVersionName = DeviceUtil.getAppVersionName(WebUtil.context);
            int appVersionCode = DeviceUtil.getAppVersionCode(WebUtil.context);
            // Writes the version name and code joined by "-", e.g. name "2.3.1" and code 45 give
            // "zaxue_app_version=2.3.1-45". Both lookups run before anything is appended, so if
            // either throws, the method returns "".
            sb.append("zaxue_app_version=")
                    .append(appVersionName == null ? "" : appVersionName)
                    .append("-")
                    .append(appVersionCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    public static String cookieStrForZaxueUId() {
        StringBuilder sb = new StringBuilder();
        try {
            String uid = "";
            // An empty uid is used when there is no current user or its userId is null. If the
            // lookup throws, the method returns "".
            UserInfo curUserInfo = UserManager.getInstance(WebUtil.context).getCurUser(WebUtil.context);
            if (curUserInfo != null && curUserInfo.userId != null) {
                uid = curUserInfo.userId;
            }
            sb.append("zaxue_uid=").append(uid);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    public static String getNetworkRequestTrace(String url) {
        String info = "";
        try {
            // Sends a GET with 5-second connect and read timeouts and turns off automatic
            // redirects, so each hop is seen and reported separately.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setInstanceFollowRedirects(false);
            info = connection.getResponseCode() + " - " + url;
            if (connection.getResponseCode() == 302
                    || connection.getResponseCode() == 301) {
                String newUrl = connection.getHeaderField("location");
                // Follows a 301 or 302 by recursing on the Location header. The next hop's lines
                // come after this hop's line.
                info += "\n" + getNetworkRequestTrace(newUrl);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // On an I/O error this hop's line becomes "url - error: message". Hops before it keep
            // their lines because the caller has already written them.
            info = url + " - error: " + e.getMessage();
        }
        return info;
    }


    // get public IP and location as reported by ip.cn
    public static String getIP() {
        String address = "";
        try {
            // Fetches the ip.cn page with 1-second timeouts. Only a 200 reply is parsed, and the
            // method returns "" otherwise or on error.
            URL url = new URL("http://ip.cn");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setReadTimeout(1000);
            connection.setConnectTimeout(1000);
            if (connection.getResponseCode() == 200) {
                InputStream inStream = connection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inStream, "utf-8"));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
                inStream.close();
                String html = sb.toString();
                // Group 1 is the text inside the first code element and group 2 is the text
                // between "&nbsp;" and "</p>". They are joined as "ip;location". Lines are
                // rejoined with "\n", and "." does not match a newline, so both parts must sit on
                // one line of the page.
                Pattern pattern = Pattern.compile("<code>(.*?)</code>&nbsp;(.*?)</p>");
                Matcher matcher = pattern.matcher(html);
                if (matcher.find()) {
                    address = matcher.group(1) + ";" + matcher.group(2);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return address;
    }

    private static String dnsRegex1 = "^\\d+(\\.\\d+){3}$";
    /**
     * Accepts lowercase hex groups separated by colons, with at least two colons and hex at both
     * ends, e.g. "2001:db8::1" or "fe80::1". Uppercase hex and "::1" do not match.
     */
    private static String dnsRegex2 = "^[0-9a-f]+(:[0-9a-f]*)+:[0-9a-f]+$";

    //get local DNS servers from the system properties
    public static String getDNS() {
        String result = "";
        Process process;
        try {
            // getprop
            process = Runtime.getRuntime().exec("getprop");
            InputStream inputStream = process.getInputStream();
            InputStreamReader isr = new InputStreamReader(inputStream);
            BufferedReader br = new BufferedReader(isr);
            StringTokenizer tokenStringParser;
            String line = "";
            while ((line = br.readLine()) != null) {
                tokenStringParser = new StringTokenizer(line, ":");
                // An empty output line has no token, so nextToken throws. The catch then ends the
                // scan and returns what was collected so far.
                String tagString = tokenStringParser.nextToken();
                if (tagString.contains("net.dns")) {
                    // Cutting at the first colon only keeps the colons inside an IPv6 value, e.g.
                    // "[net.dns2]: [2001:db8::1]" gives "2001:db8::1" once the brackets and spaces
                    // are removed.
                    String dns = line.substring(line.indexOf(':') + 1); // get ip address, IPv6 colons and all
                    dns = dns.replaceAll("[ \\[\\]]", "");  //remove spaces and []
                    if (dns.matches(dnsRegex1) || dns.matches(dnsRegex2)) {
                        result += result.isEmpty() ? "" : "; ";
                        result += dns;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }
}
