/*
 * Exercises the downloader from start to end against test servers, in three cases. A stopped
 * download must resume from the range saved in the database. A transfer that a local server cuts
 * off midway must be retried. A missing file or a body shorter than the expected size must end in
 * an error. Results arrive through DLTaskListener callbacks on other threads, so Outcome turns the
 * first onFinish or onError into a future that the test waits on with a timeout. Between steps the
 * tests poll isDownloading and the DBManager ranges, because that bookkeeping can end after the
 * result is reported.
 */
package com.valdelio.ebooksystem_jiaoshizige.data.mtdownloader.bizs;

import static org.junit.Assert.*;

import android.content.Context;

import com.valdelio.ebooksystem_jiaoshizige.Backend;
import com.valdelio.ebooksystem_jiaoshizige.HostRunner;
import com.valdelio.ebooksystem_jiaoshizige.WebViews;
import com.valdelio.ebooksystem_jiaoshizige.data.downloader.Conf;
import com.valdelio.ebooksystem_jiaoshizige.data.mtdownloader.entities.ThreadInfo;
import com.valdelio.ebooksystem_jiaoshizige.data.mtdownloader.interfaces.DLTaskListener;
import com.valdelio.ebooksystem_jiaoshizige.data.mtdownloader.utils.DownloadException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@RunWith(HostRunner.class)
public class DLManagerTest {

    /**
     * The file the test backend serves for the offline URLs; its length is the expected size and
     * its bytes are the expected content.
     */
    static final File SERVED = new File(Backend.DATA, "files/offline/lesson1.mp4");

    /** Records how a download ends, and its first percentage. */
    static class Outcome extends DLTaskListener {
        /**
         * Completed by whichever of onFinish or onError comes first. A later complete call is
         * ignored, so only the first end is kept.
         */
        final CompletableFuture<Object> end = new CompletableFuture<Object>();
        /**
         * -1 means no progress has been seen yet. The field is volatile because the callbacks run
         * on threads other than the test's.
         */
        volatile int firstProgress = -1;
        volatile boolean startedAfterEnd;

        @Override
        public void onStart(String fileName, String realUrl) {
            // Becomes true if onStart arrives after an end was already reported; the last part of
            // the first test asserts that this never happens.
            startedAfterEnd = end.isDone();
        }

        @Override
        public void onProgress(int progress) {
            if (firstProgress < 0) {
                firstProgress = progress;
            }
        }

        @Override
        public void onFinish(File file) {
            end.complete(file);
        }

        @Override
        public void onError(DownloadException e) {
            end.complete(e);
        }

        /**
         * Waits at most 20 seconds and returns either the finished File or the DownloadException.
         */
        Object await() throws Exception {
            return end.get(20, TimeUnit.SECONDS);
        }
    }

    @Test
    public void aStoppedDownloadResumesFromItsSavedRangeAndEndsEqualToTheServedFile() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        final String url = "http://cdn.example/offline/lesson1.mp4";
        final DLManager manager = DLManager.getInstance(context);
        // Each run gets a new directory named with nanoTime, so no earlier file or temp file is
        // found and reused.
        File dir = new File(context.getFilesDir(), "dl-" + System.nanoTime());
        final int size = (int) SERVED.length();

        final CompletableFuture<Integer> stoppedAt = new CompletableFuture<Integer>();
        // The listener stops the download at its first progress report, so part of the body is
        // written and its range is saved.
        manager.dlStart(url, dir.getPath(), "lesson1.mp4", size, new DLTaskListener() {
            @Override
            public void onProgress(int progress) {
                manager.dlStop(url);
                stoppedAt.complete(progress);
            }
        });
        stoppedAt.get(20, TimeUnit.SECONDS);
        // Polls up to 100 times at 50 ms, about 5 seconds, for the stop to take effect.
        for (int i = 0; i < 100 && manager.isDownloading(url); i++) {
            Thread.sleep(50);
        }
        assertFalse(manager.isDownloading(url));
        // The resume relies on what these lines check: one saved range whose start is past 0 but
        // short of the end, and a .tmp file.
        List<ThreadInfo> ranges = DBManager.getInstance(context).queryThreadInfos(url);
        assertEquals(1, ranges.size());
        int savedStart = ranges.get(0).start;
        assertTrue(savedStart > 0 && savedStart < size);
        assertTrue(new File(dir, "lesson1.mp4.tmp").exists());

        Outcome resumed = new Outcome();
        manager.dlStart(url, dir.getPath(), "lesson1.mp4", size, resumed);
        Object end = resumed.await();
        assertEquals(new File(dir, "lesson1.mp4"), end);
        // The resumed run's first progress must be at least the share already saved. For example,
        // a range saved at 400 of 1000 bytes gives 100*400/1000 = 40. The 100L keeps the product
        // from overflowing an int for large files.
        assertTrue(resumed.firstProgress >= 100L * savedStart / size);
        // The finished file must equal the served bytes, and the .tmp file must be gone.
        assertArrayEquals(Files.readAllBytes(SERVED.toPath()), Files.readAllBytes(((File) end).toPath()));
        assertFalse(new File(dir, "lesson1.mp4.tmp").exists());
        // the range's row goes right after the end is reported, on the range's own thread
        WebViews.await(() -> DBManager.getInstance(context).queryThreadInfos(url).isEmpty());

        // asked again, the finished file is reported finished, and nothing starts after that
        Outcome again = new Outcome();
        // Starting a finished download again reports the same File. After a second of waiting, no
        // onStart has followed that end and nothing is downloading.
        manager.dlStart(url, dir.getPath(), "lesson1.mp4", size, again);
        assertEquals(end, again.await());
        Thread.sleep(1000);
        assertFalse(again.startedAfterEnd);
        assertFalse(manager.isDownloading(url));
    }

    @Test
    public void aRangeCutOffMidwayIsRetriedFromWhereItStoppedAndCountedOnce() throws Exception {
        final byte[] served = Files.readAllBytes(SERVED.toPath());
        final int[] cuts = { 0 };
        // a server that breaks off the first transfer of the body halfway
        HttpServer flaky = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        flaky.createContext("/", exchange -> {
            // Every request must carry a closed Range header of the form bytes=start-end, and
            // every reply names the full served length in Content-Range.
            java.util.regex.Matcher range = java.util.regex.Pattern.compile("bytes=(\\d+)-(\\d+)").matcher(exchange.getRequestHeaders().getFirst("Range"));
            range.matches();
            int start = Integer.parseInt(range.group(1)), end = Integer.parseInt(range.group(2));
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + served.length);
            // Only the first request with a non-zero end is cut: it is sent half its range with a
            // chunked length of 0, then the handler throws so the connection breaks. Only requests
            // with a non-zero end are counted, so 2 means one cut and exactly one retry.
            if (end > 0 && cuts[0]++ == 0) {
                exchange.sendResponseHeaders(206, 0);
                exchange.getResponseBody().write(served, start, (end - start) / 2);
                exchange.getResponseBody().flush();
                throw new IOException("cut off");
            }
            exchange.sendResponseHeaders(206, end - start + 1);
            exchange.getResponseBody().write(served, start, end - start + 1);
            exchange.close();
        });
        flaky.start();
        try {
            Context context = RuntimeEnvironment.getApplication();
            File dir = new File(context.getFilesDir(), "dl-" + System.nanoTime());
            Outcome outcome = new Outcome();
            // The size is -1 here, so the caller gives no expected length.
            DLManager.getInstance(context).dlStart("http://127.0.0.1:" + flaky.getAddress().getPort() + "/lesson1.mp4", dir.getPath(), "lesson1.mp4", -1, outcome);
            Object end = outcome.await();
            assertEquals(new File(dir, "lesson1.mp4"), end);
            assertArrayEquals(served, Files.readAllBytes(((File) end).toPath()));
            assertEquals(2, cuts[0]);
        } finally {
            // Stops the server even when an assertion fails.
            flaky.stop(0);
        }
    }

    @Test
    public void aMissingFileOrAShortBodyEndsInAnError() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File dir = new File(context.getFilesDir(), "dl-" + System.nanoTime());
        Outcome missing = new Outcome();
        // A URL the backend does not serve ends in the response-code error.
        DLManager.getInstance(context).dlStart("http://cdn.example/offline/none.mp4", dir.getPath(), "none.mp4", -1, missing);
        assertEquals(Conf.DownloadError.DOWNLOAD_ERROR_RESONSE_CODE_ERROR, ((DownloadException) missing.await()).getErrorType());

        Outcome shorter = new Outcome();
        // The expected size is 100 bytes more than the served file, so the body is short and the
        // content-length error is reported with its message for the user.
        DLManager.getInstance(context).dlStart("http://cdn.example/offline/lesson1.pdf", dir.getPath(), "lesson1.pdf",
                (int) new File(Backend.DATA, "files/offline/lesson1.pdf").length() + 100, shorter);
        DownloadException error = (DownloadException) shorter.await();
        assertEquals(Conf.DownloadError.DOWNLOAD_ERROR_RETURN_CONTENT_LENGTH_ERROR, error.getErrorType());
        assertEquals("服务器返回内容有误", error.getErrorMsgForUser());
        // a download that failed while it was prepared is not downloading any more
        WebViews.await(() -> !DLManager.getInstance(context).isDownloading("http://cdn.example/offline/lesson1.pdf"));
    }
}
