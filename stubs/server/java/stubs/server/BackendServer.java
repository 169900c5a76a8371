/*
 * Stand-in for the app's backend servers (they cannot be had here). One HTTP server on
 * 127.0.0.1:80 answers every host name the app calls (see ../../hosts, passed to the JVM as
 * -Djdk.net.hosts.file), and the same on HTTPS at 127.0.0.1:443 for the hosts the app reaches over
 * HTTPS, with a certificate that the JDK's keytool makes once in the work folder (tls.p12, password
 * TLS_PASSWORD; a client trusts it as its trust store). It works from its data folder:
 *   /index.php?c=apps_update_ctrl&m=get_update_info  newest release of data/releases.json for appname and channel
 *   /index.php?c=book_ctrl&m=get_book_list           the books of data/books/catalogue.json of a study type
 *   /books/<id>.zip                                   a book package, zipped from data/books/<id>/
 *   /index.php?c=notification_ctrl&m=pull            the pending notification, data/notification.json, or {} when there is none
 *   /index.php?c=upload_ctrl&m=upload_image           stores the posted picture under uploads/
 *   /index.php?c=echo_ctrl&m=index                    answers the request it received, as JSON
 *   /index.php?c=<c>&m=<m>                            the page data/pages/<c>/<m>.html
 *   /pv.gif?...                                       a 1x1 GIF; the query is appended to pv.log
 *   / on ip.cn                                        the caller's address, as ip.cn words it
 *   any other path                                    the file data/files/<path>, with single byte ranges
 * Run it alone with: java stubs.server.BackendServer <data folder> <work folder>
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * One instance owns both listeners and the two folders: data is only read, while work receives
 * tls.p12, pv.log and the uploads. Both listeners go through the same handler, so every path
 * answers alike over HTTP and HTTPS.
 */
public class BackendServer {
    private static final byte[] GIF = java.util.Base64.getDecoder().decode("R0lGODlhAQABAIAAAAAAAP///yH5BAEAAAAALAAAAAABAAEAAAIBRAA7");
    /**
     * Used with matches(), so only a single range with an explicit start fits; a suffix range such
     * as bytes=-500 or a list such as bytes=0-9,20-29 does not match and gets the whole body with
     * 200.
     */
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
    /** The hosts the app calls over HTTPS. */
    private static final String[] TLS_HOSTS = { "www.ebook-app.example", "www.app-host.example" };
    public static final String TLS_PASSWORD = "stand-in";

    private final File data;
    private final File work;
    /**
     * Null before start and after stop; stop checks this, so a second call does nothing.
     */
    private HttpServer server;
    private HttpsServer tlsServer;

    public BackendServer(File data, File work) {
        this.data = data;
        this.work = work;
    }

    public static void main(String[] args) throws IOException {
        new BackendServer(new File(args.length > 0 ? args[0] : "stubs/server/data"),
                new File(args.length > 1 ? args[1] : "target/server")).start();
    }

    public synchronized void start() throws IOException {
        // The work folder has to exist before tlsContext lets keytool write tls.p12 into it.
        work.mkdirs();
        // Any exception from handle is answered as 500 with the exception's text, and finally
        // closes the exchange whatever happened.
        HttpHandler handler = exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        };
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
        // Fixed pools with unbounded queues: a ninth simultaneous HTTP request waits for a free
        // thread rather than being refused.
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.createContext("/", handler);
        server.start();
        // The HTTPS listener is created only after the HTTP one is running, and tlsContext may
        // first have to run keytool, so the first start takes longest.
        tlsServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        tlsServer.setHttpsConfigurator(new HttpsConfigurator(tlsContext()));
        tlsServer.setExecutor(Executors.newFixedThreadPool(4));
        tlsServer.createContext("/", handler);
        tlsServer.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
        if (tlsServer != null) {
            tlsServer.stop(0);
            tlsServer = null;
        }
    }

    /** The HTTPS certificate and its key, made on the first start. */
    public File keyStore() {
        return new File(work, "tls.p12");
    }

    private SSLContext tlsContext() throws IOException {
        try {
            // keytool comes from the running JDK's own home, so no other JDK is needed on the
            // path; the SAN extension names every TLS host (with two hosts it reads
            // SAN=dns:first,dns:second), so one certificate serves both, with the first host as
            // common name.
            if (!keyStore().exists()) {
                Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                        "-alias", "backend", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                        "-dname", "CN=" + TLS_HOSTS[0], "-ext", "SAN=dns:" + String.join(",dns:", TLS_HOSTS),
                        "-storetype", "PKCS12", "-keystore", keyStore().getPath(),
                        "-storepass", TLS_PASSWORD, "-keypass", TLS_PASSWORD).inheritIO().start();
                // inheritIO shows keytool's messages on this console; a non-zero exit ends start
                // with an IOException.
                if (keytool.waitFor() != 0) {
                    throw new IOException("keytool could not make " + keyStore());
                }
            }
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keyStore())) {
                // An existing tls.p12 made with another password fails to load here, and start
                // stops with that error.
                keys.load(in, TLS_PASSWORD.toCharArray());
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, TLS_PASSWORD.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            // Null trust managers and random source leave the JDK defaults; the server's own key
            // is all this context needs.
            context.init(keyManagers.getKeyManagers(), null, null);
            // a first engine sets up the JDK's TLS groups now, before a host in this JVM may put
            // another security provider first
            context.createSSLEngine();
            return context;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /** The statistics queries received so far, one a line. */
    public List<String> statistics() throws IOException {
        File log = new File(work, "pv.log");
        // pv.log appears only with the first /pv.gif request, so before that the list is empty;
        // each line is the query still URL-encoded, and a request with no query logs the word
        // null.
        return log.exists() ? Files.readAllLines(log.toPath()) : new ArrayList<String>();
    }

    /** The folder uploaded pictures are stored in. */
    public File uploads() {
        return new File(work, "uploads");
    }

    private static Map<String, String> query(String raw) {
        // Splits on & before decoding, so an encoded %26 stays inside its value; the key runs to
        // the first =, a pair without = gets an empty value, empty pairs are skipped and a
        // repeated key keeps its last value. Example: a=1&&b&a=x%20y gives {a: "x y", b: ""}.
        Map<String, String> map = new LinkedHashMap<String, String>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (pair.length() > 0) {
                    map.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
                }
            }
        }
        return map;
    }

    private static String decode(String s) {
        try {
            // Turns + into a space and %xx into UTF-8 bytes; a malformed escape such as %zz throws
            // IllegalArgumentException, caught below, and the raw text is kept.
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private void handle(HttpExchange ex) throws Exception {
        // The branches below are tried in order: /pv.gif on any host, then / on an ip.cn host,
        // then /index.php, then book zips, then static files.
        String path = ex.getRequestURI().getPath();
        // A request without Host gives the text "null", which matches no host branch instead of
        // throwing; startsWith also lets a Host with a port, such as ip.cn:80, through.
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host"));
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        byte[] body = ex.getRequestBody().readAllBytes();
        if (path.equals("/pv.gif")) {
            Files.write(new File(work, "pv.log").toPath(), (ex.getRequestURI().getRawQuery() + "\n").getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            send(ex, 200, "image/gif", GIF);
        } else if (host.startsWith("ip.cn") && path.equals("/")) {
            String ip = ex.getRemoteAddress().getAddress().getHostAddress();
            send(ex, 200, "text/html; charset=utf-8", ("<p>您的IP：<code>" + ip + "</code>&nbsp;本机</p>").getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/index.php")) {
            // A missing c or m becomes an empty string, which matches no named controller and
            // falls through to the page lookup.
            handleController(ex, q.getOrDefault("c", ""), q.getOrDefault("m", ""), q, body);
        } else if (path.startsWith("/books/") && path.endsWith(".zip")) {
            // Seven and four are the lengths of /books/ and .zip, so /books/12.zip names the
            // folder data/books/12.
            File book = new File(new File(data, "books"), path.substring(7, path.length() - 4));
            if (!book.isDirectory() || book.getName().startsWith(".")) {
                send(ex, 404, "text/plain", "no such book".getBytes(StandardCharsets.UTF_8));
            } else {
                // The zip is built anew from the folder on every request, then served whole or in
                // part.
                sendRange(ex, zip(book));
            }
        } else {
            // The path keeps its leading slash, which java.io.File resolves under the files
            // folder, so /a/b.txt is data/files/a/b.txt.
            File file = new File(new File(data, "files"), path);
            // Any path containing .. is refused, and so is a folder, since isFile is false for it;
            // / itself is one.
            if (path.contains("..") || !file.isFile()) {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            } else {
                sendRange(ex, Files.readAllBytes(file.toPath()));
            }
        }
    }

    private void handleController(HttpExchange ex, String c, String m, Map<String, String> q, byte[] body) throws Exception {
        if (c.equals("apps_update_ctrl") && m.equals("get_update_info")) {
            // releases.json is read again on every request, so edits take effect without a
            // restart.
            JSONArray releases = new JSONArray(read(new File(data, "releases.json")));
            JSONObject newest = null;
            for (int i = 0; i < releases.length(); i++) {
                JSONObject r = releases.getJSONObject(i);
                // A query without appname or channel gives null, which equals no string, so the
                // answer is {}; the strict > keeps the earlier of two entries with the same
                // version_code, and between codes 3 and 5 for one app and channel, 5 wins.
                if (r.getString("appname").equals(q.get("appname")) && r.getString("channel").equals(q.get("channel"))
                        && (newest == null || r.getInt("version_code") > newest.getInt("version_code"))) {
                    newest = r;
                }
            }
            JSONObject answer = new JSONObject();
            if (newest != null) {
                for (String key : new String[] { "version_code", "version_name", "version_desc", "version_url" }) {
                    // Every value goes out as a string, so version_code 5 is sent as "5"; an entry
                    // lacking one of these keys throws and the request gets 500.
                    answer.put(key, String.valueOf(newest.get(key)));
                }
            }
            sendJson(ex, answer.toString());
        } else if (c.equals("book_ctrl") && m.equals("get_book_list")) {
            JSONArray books = new JSONArray(read(new File(new File(data, "books"), "catalogue.json")));
            JSONArray answer = new JSONArray();
            for (int i = 0; i < books.length(); i++) {
                if (books.getJSONObject(i).getString("study_type").equals(q.get("study_type"))) {
                    answer.put(books.getJSONObject(i));
                }
            }
            sendJson(ex, answer.toString());
        } else if (c.equals("notification_ctrl") && m.equals("pull")) {
            File notification = new File(data, "notification.json");
            // The file is sent as it stands, not parsed, and is never removed, so every pull
            // returns the same notification until the file is deleted.
            sendJson(ex, notification.isFile() ? read(notification) : "{}");
        } else if (c.equals("upload_ctrl") && m.equals("upload_image")) {
            JSONObject answer = new JSONObject();
            // Only the presence of a token is checked, not its value; either failure is still an
            // HTTP 200 carrying error_code 1.
            if (body.length == 0 || q.getOrDefault("token", "").isEmpty()) {
                answer.put("error_code", 1).put("error_message", "no picture or no token");
            } else {
                uploads().mkdirs();
                // The whole request body is written as is under a random name, so a multipart
                // upload keeps its part headers in the file and repeated uploads never overwrite
                // one another.
                Files.write(new File(uploads(), UUID.randomUUID() + ".png").toPath(), body);
                answer.put("error_code", 0).put("error_message", "");
            }
            sendJson(ex, answer.toString());
        } else if (c.equals("echo_ctrl")) {
            JSONObject headers = new JSONObject();
            for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
                // Header names are lowercased, and a repeated header's values are joined with ",
                // ".
                headers.put(h.getKey().toLowerCase(), String.join(", ", h.getValue()));
            }
            sendJson(ex, new JSONObject().put("method", ex.getRequestMethod()).put("query", new JSONObject(q))
                    .put("headers", headers).put("body", new String(body, StandardCharsets.UTF_8)).toString());
        } else {
            // For example c=help_ctrl&m=index serves data/pages/help_ctrl/index.html; a c or m
            // holding .. gets the 404 page.
            File page = new File(new File(new File(data, "pages"), c), m + ".html");
            if (c.contains("..") || m.contains("..") || !page.isFile()) {
                send(ex, 404, "text/html; charset=utf-8", "<html><head><title>404</title></head><body>not found</body></html>".getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 200, "text/html; charset=utf-8", Files.readAllBytes(page.toPath()));
            }
        }
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static byte[] zip(File dir) throws IOException {
        // The whole book is held in memory; entry names are relative to the book folder, so
        // data/books/12/pages/1.html becomes pages/1.html, and an empty subfolder adds no entry.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            addToZip(zip, dir, "");
        }
        return bytes.toByteArray();
    }

    private static void addToZip(ZipOutputStream zip, File dir, String prefix) throws IOException {
        File[] children = dir.listFiles();
        // Sorting by name fixes the entry order, which listFiles does not guarantee; together with
        // the entry times this keeps the zip identical between requests.
        java.util.Arrays.sort(children);
        for (File child : children) {
            if (child.isDirectory()) {
                addToZip(zip, child, prefix + child.getName() + "/");
            } else {
                ZipEntry entry = new ZipEntry(prefix + child.getName());
                entry.setTime(child.lastModified()); // the same bytes on every request, so ranges fit together
                zip.putNextEntry(entry);
                zip.write(Files.readAllBytes(child.toPath()));
                zip.closeEntry();
            }
        }
    }

    private static void sendJson(HttpExchange ex, String json) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = ex.getRequestMethod().equals("HEAD");
        // For HEAD, -1 tells HttpServer there is no body; for other methods a length of 0, as in
        // the 416 answer, makes HttpServer use chunked encoding instead of a Content-Length.
        ex.sendResponseHeaders(code, head ? -1 : body.length);
        if (!head) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /** The whole body, or the single range the request asks for (206). */
    private static void sendRange(HttpExchange ex, byte[] body) throws IOException {
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher matcher = range == null ? null : RANGE.matcher(range);
        // Set before any branch, so 200, 206 and 416 answers all announce range support.
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (matcher == null || !matcher.matches()) {
            send(ex, 200, "application/octet-stream", body);
            return;
        }
        int start = Integer.parseInt(matcher.group(1));
        // An open end, or one past the body, is clamped to the last byte: with a 1000-byte body,
        // bytes=200- and bytes=200-5000 both give 200 to 999.
        int end = matcher.group(2).isEmpty() ? body.length - 1 : Math.min(Integer.parseInt(matcher.group(2)), body.length - 1);
        if (start >= body.length || start > end) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
            send(ex, 416, "text/plain", new byte[0]);
            return;
        }
        ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + body.length);
        // copyOfRange's end is exclusive, hence end + 1: bytes 200-999 sends 800 bytes with
        // Content-Range bytes 200-999/1000.
        send(ex, 206, "application/octet-stream", java.util.Arrays.copyOfRange(body, start, end + 1));
    }
}
