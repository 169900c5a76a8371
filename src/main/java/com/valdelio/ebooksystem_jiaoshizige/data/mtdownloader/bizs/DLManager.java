/*
 * Runs file downloads in the background on one fixed pool of three threads, and keeps resumable
 * progress in the database through DBManager. dlStart queues a DLPrepare, which checks free space,
 * resolves the real download URL, picks a .tmp target and builds a DLTask. The DLTask probes the
 * server with a one-byte range request, then starts DLThread workers or restarts the ones recorded
 * in the database. Workers report bytes to their DLTask through onThreadProgress and their end
 * through onThreadStop, which may retry a failed worker and sends the final result to the
 * DLTaskListener. Three static tables keyed by the requested url show whether a task is preparing,
 * waiting or downloading, and dlStop sets stop flags that each stage checks.
 */
package com.valdelio.ebooksystem_jiaoshizige.data.mtdownloader.bizs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Log;

import com.valdelio.ebooksystem_jiaoshizige.data.downloader.Conf;
import com.valdelio.ebooksystem_jiaoshizige.data.mtdownloader.entities.TaskInfo;
import com.valdelio.ebooksystem_jiaoshizige.data.mtdownloader.entities.ThreadInfo;
import com.valdelio.ebooksystem_jiaoshizige.data.mtdownloader.interfaces.DLTaskListener;
import com.valdelio.ebooksystem_jiaoshizige.data.mtdownloader.interfaces.IDLThreadListener;
import com.valdelio.ebooksystem_jiaoshizige.data.mtdownloader.utils.DownloadException;
import com.valdelio.ebooksystem_jiaoshizige.data.mtdownloader.utils.FileUtil;
import com.valdelio.ebooksystem_jiaoshizige.data.mtdownloader.utils.NetUtil;
import com.valdelio.ebooksystem_jiaoshizige.utils.DeviceUtil;
import com.valdelio.ebooksystem_jiaoshizige.utils.WebUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class DLManager {
    private static DLManager sManager;
    /**
     * Shared by DLPrepare, DLTask, every DLThread and the 5-second retry waits in onThreadStop, so
     * at most three of these run at once.
     */
    private ExecutorService mExecutor;
    private static DBManager sDBManager;
    private static Hashtable<String, DLPrepare> sPreparing;     // 正在预下载的任务列表
    private static Hashtable<String, DLTask> sTaskWaiting;      // 正在等待下载的线程列表
    private static Hashtable<String, DLTask> sTaskDLing;        // 正在下载的任务列表
    private Context context;

    /**
     * Size of mExecutor; preparing, probing, each range worker and each retry wait all hold one of
     * these threads while they run.
     */
    private static final int THREAD_POOL_SIZE = 3;

    /**
     * Each construction makes a new pool and new, empty static tables and DBManager reference, so
     * whatever an earlier instance tracked is no longer seen.
     */
    public DLManager(Context context) {
        this.context = context;
        mExecutor = Executors.newFixedThreadPool(THREAD_POOL_SIZE);
        sDBManager = DBManager.getInstance(context);
        sTaskDLing = new Hashtable<String, DLTask>();
        sTaskWaiting = new Hashtable<String, DLTask>();
        sPreparing = new Hashtable<String, DLPrepare>();
    }

    /**
     * Creates the manager on the first call; later calls ignore their context and return that
     * first instance.
     */
    public static DLManager getInstance(Context context) {
        if (sManager == null) {
            sManager = new DLManager(context);
        }
        return sManager;
    }

    /**
     * 启动下载任务
     *
     * @param url       下载链接
     * @param dirPath   目标路径
     * @param fileName  目标文件名称
     * @param listener  任务回调接口
     */
    public void dlStart(String url, String dirPath, String fileName, int expectSize, DLTaskListener listener) {
        // The url serves as the task id in every table; dlStop, dlCancel and isDownloading look
        // tasks up by it.
        // The task is put in the preparing table before it runs, so that its own removal, which
        // can come at once, is not undone by a put that comes after it.
        DLPrepare dlPrepare = new DLPrepare(url, dirPath, fileName, expectSize, listener);
        sPreparing.put(url, dlPrepare);
        mExecutor.execute(dlPrepare);
    }

    /**
     * 暂停下载任务
     *
     * @param taskId 任务ID
     */
    public void dlStop(String taskId) {
        // Flags are set in all three tables because the task may move between them while this
        // runs; a stop during preparing keeps the DLTask from being queued, and a stop while
        // waiting makes DLTask.run return early.
        if (sPreparing.containsKey(taskId)) {
            DLPrepare prepare = sPreparing.get(taskId);
            prepare.setStop();
        }

        // A running DLTask shares its flag with its workers: each DLThread checks it in its read
        // loop, saves its offset and ends in state NO.
        if (sTaskDLing.containsKey(taskId)) {
            DLTask task = sTaskDLing.get(taskId);
            task.setStop(true);
        }

        if (sTaskWaiting.containsKey(taskId)) {
            DLTask task = sTaskWaiting.get(taskId);
            task.setStop(true);
        }
    }

    /**
     * 取消下载任务
     *
     * @param taskId 任务ID
     */
    public void dlCancel(String taskId) {
        // Stops first, then removes the saved task row and its thread rows, so the next dlStart
        // for this url finds no saved progress and builds a fresh TaskInfo.
        dlStop(taskId);
        if (sDBManager.queryTaskInfoByUrl(taskId) != null) {
            sDBManager.deleteTaskInfo(taskId);
            List<ThreadInfo> infos = sDBManager.queryThreadInfos(taskId);
            if (infos != null && infos.size() != 0) {
                sDBManager.deleteThreadInfos(taskId);
            }
        }
    }
    /**
     * 判断文件大小是否一致
     * 如果不一致说明，返回内容错误
     */
    public void checkRemoteSizeValid(int expectSize, String baseUrl) throws DownloadException {
        // Only a positive expected size is checked; zero or a negative size returns at once
        // without a request.
        if (expectSize > 0) {
            HttpURLConnection conn = null;
            String requestUrl = baseUrl;
            try {
                // A random query parameter makes each probe URL unique: a url holding ?a=1 gets
                // &SamaAndroidReqTag=<uuid> appended, one without a query gets
                // ?SamaAndroidReqTag=<uuid>; this tagged URL also goes into any error text.
                String separator = requestUrl.contains("?") ? "&" : "?";
                requestUrl += separator + "SamaAndroidReqTag=" + UUID.randomUUID();
                URL url = new URL(requestUrl);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestProperty("User-Agent", "android.zaxue.zaxue_android");
                conn.setRequestProperty("SAMA", "CheckRemoteSize");
                long t = 1;
                // Asks for byte 0 only, so a server that supports ranges answers 206 and names the
                // full size in Content-Range.
                final String range = "bytes=0-0";
                conn.setRequestProperty("Range", range);
                conn.setIfModifiedSince(t);
                conn.setRequestProperty("Connection", "close");

                int conLength = -1;
                if (conn.getResponseCode() == 206) {
                    try {
                        String contentRange = conn.getHeaderField("Content-Range");
                        // Keeps the part after the first slash, so "bytes 0-0/52428" yields 52428.
                        // A missing header or an unparsable total leaves conLength at -1, which
                        // can never equal a positive expectSize and so fails the check.
                        contentRange = contentRange.replaceAll("^.*?/", "");
                        conLength = Integer.parseInt(contentRange);
                    } catch (Exception ignored) {
                    }
                } else {
                    // Without a 206 the whole body length is used, which is -1 when the server
                    // gives none.
                    conLength = conn.getContentLength();
                }
                if (conLength != expectSize) {
                    // Fetches the tagged URL again with a limit of 300 so the error can show what
                    // the server sent in place of the file.
                    String errorMsg = WebUtil.httpGetWithLengthLimit(
                            requestUrl,
                            300
                    );
                    String errorMessage = String.format("Url:%s;ExpectSize:%d;ReturnSize:%d;Conten:%s",
                            requestUrl,
                            expectSize,
                            conLength,
                            errorMsg);
                    throw new DownloadException(Conf.DownloadError.DOWNLOAD_ERROR_RETURN_CONTENT_LENGTH_ERROR,
                            errorMessage);
                }
            } catch (Exception e) {
                // Every failure here, the size mismatch thrown above included, leaves as a new
                // DownloadException built with the tagged URL.
                DownloadException downloadException = new DownloadException(e, requestUrl);
                throw downloadException;
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
    }

    public static void log(String log) {
        StackTraceElement e = new Exception().getStackTrace()[1];
        String className = e.getClassName();
        String methodName = e.getMethodName();
        int lineNumber = e.getLineNumber();
        className = className.replaceAll("^.*\\.", "");
        String msg = String.format("%s:%s:%d", className, methodName, lineNumber);
        Log.e(msg, log);
    }

    /**
     * 是否正在下载
     *
     * @param taskId 任务ID
     * @return true     正在    false   没有
     */
    public boolean isDownloading(String taskId) {
        // A task counts as active from dlStart until its DLTask leaves sTaskDLing; one that
        // DLPrepare finds already complete stops counting once preparation ends.
        return sPreparing.containsKey(taskId) ||
                sTaskDLing.containsKey(taskId) ||
                sTaskWaiting.containsKey(taskId);
    }

    /**
     * 预下载
     * 主要功能是：
     * 检查SD卡剩余容量
     * 创建目标文件夹
     * 生成目标文件
     */
    private class DLPrepare implements Runnable {
        /**
         * Only fileName gets the empty default; a null or empty name passed in is later replaced
         * by one taken from the real download URL.
         */
        private String url, dirPath, fileName = "";
        private int expectSize = 0;
        private DLTaskListener listener;
        /**
         * Volatile because dlStop sets it from another thread while run is in progress; run also
         * sets it itself when the target file already exists complete.
         */
        private volatile boolean isStop = false;

        private DLPrepare(String url, String dirPath, String fileName, int expectSize, DLTaskListener listener) {
            this.url = url;
            this.dirPath = dirPath;
            this.listener = listener;
            this.expectSize = expectSize;
            if (fileName != null && !fileName.isEmpty()) {
                this.fileName = fileName;
            }
        }

        @Override
        public void run() {
            try {
                // Fails before any network request; the NO_SPACE exception goes to the catch below
                // and reaches the listener through onError.
                if (!DeviceUtil.hasEnoughExternalSpace(expectSize)) {
                    throw new DownloadException(Conf.DownloadError.DOWNLOAD_ERROR_NO_SPACE, url);
                }
                // When the url is already downloading, nothing is queued and no callback fires;
                // the finally block just drops this prepare.
                if (!sTaskDLing.containsKey(url)) {
                    String realDownloadUrl = NetUtil.getRealDownloadUrl(url, expectSize);
                    if (fileName.isEmpty()) {
                        // Slashes are stripped so the derived name cannot point into a
                        // subdirectory of dirPath.
                        fileName = FileUtil.getFileNameFromUrl(realDownloadUrl).replace("/", "");
                    }
                    File destFile = new File(dirPath, fileName);
                    boolean gotoExists = false;
                    // Without a positive expectSize there is nothing to compare with, so an
                    // existing file is neither reused nor deleted here.
                    if (destFile.exists() && expectSize > 0) {
                        long fileLen = destFile.length();
                        if (fileLen == expectSize) {
                            gotoExists = true;
                        }
                        // For a complete existing file, onFinish fires and isStop blocks the
                        // queueing at the end. onStart is not delivered; a DLTask is still built.
                        if (gotoExists) {
                            if (listener != null) {
                                listener.onFinish(destFile);
                            }
                            isStop = true;
                            sPreparing.remove(url);
                        } else if (fileLen > expectSize) {
                            // A file larger than expectSize is deleted; a shorter one is left in
                            // place while the download goes to the .tmp file beside it.
                            destFile.delete();
                        }
                    }
                    // 未下载完成的文件使用 .tmp 后缀
                    if (!gotoExists) {
                        // A target named book.pdf is downloaded into book.pdf.tmp; DLTask strips
                        // the .tmp suffix by renaming once the data is complete.
                        fileName += ".tmp";
                        destFile = new File(dirPath, fileName);
                    }
                    if (listener != null && !gotoExists) {
                        listener.onStart(fileName, realDownloadUrl);
                    }
                    // Progress is resumed only when both the saved task row and the .tmp file
                    // exist.
                    TaskInfo info = sDBManager.queryTaskInfoByUrl(url);
                    if (info != null && destFile.exists()) {
                        List<ThreadInfo> infos = sDBManager.queryThreadInfos(info.baseUrl);
                        int rest = 0;
                        // Each thread row holds its still-missing inclusive range, so rest is the
                        // bytes left: length 1000 with one row 400..999 gives rest 600 and
                        // progress 400, which DLTask takes as its starting totalProgress.
                        for (ThreadInfo i : infos) {
                            rest += i.end - i.start + 1;
                        }
                        info.progress = info.length - rest;
                    } else {
                        // Stale thread rows are cleared before a fresh TaskInfo starts at progress
                        // 0.
                        sDBManager.deleteThreadInfos(url);
                        info = new TaskInfo(FileUtil.createFile(dirPath, fileName), url, realDownloadUrl, 0, 0, expectSize);
                    }
                    // The DLTask constructor reads the database again and can delete the task row
                    // it finds there.
                    final DLTask task = new DLTask(info, listener);
                    // isStop is true here after dlStop or when the complete file was found above;
                    // either way the task is built but never queued.
                    if (!isStop) {
                        sTaskWaiting.put(url, task);
                        mExecutor.execute(task);
                    }
                }
            } catch (Exception e) {
                if (listener != null) {
                    // Any failure, the space check and exceptions from the URL lookup or database
                    // included, reaches the listener wrapped with the requested url.
                    listener.onError(new DownloadException(e, url));
                }
            } finally {
                // Preparation is over: a queued task now counts as waiting; a failed, skipped or
                // stopped one no longer counts as downloading.
                sPreparing.remove(url, this);
            }
        }

        public void setStop() {
            this.isStop = true;
        }
    }

    /**
     * 下载任务
     * 主要功能：
     * 是否重新下载、断点续传、根据指定分段下载
     * 回调
     */
    public class DLTask implements Runnable, IDLThreadListener {
        /**
         * Per-range size in bytes, 2 MiB, used by the split computed in run.
         */
        private static final int LENGTH_PER_THREAD = 2 * 1024 * 1024;       // 每个线程下载大小
        private ConnectivityManager manager;
        private TaskInfo info;
        private DLTaskListener mListener;
        private List<DLThread> mThreads;                // 当前线程列表
        /**
         * Counts worker failures per error type; the key is the first exception seen with that
         * type, and the most counted one is reported when all workers have ended.
         */
        private Hashtable<DownloadException, Integer> errorCodeHashtable;
        /**
         * Set by dlStop from another thread; read by the workers' read loops, the retry path and
         * onThreadProgress.
         */
        private volatile boolean isStop;
        /**
         * Bytes received so far across all workers, starting from the resumed progress.
         */
        private int totalProgress;

        /**
         * totalProgress at the last detailed onProgress call, used to space those calls apart.
         */
        private int totalProgressLength;

        /**
         * Last percentage sent to onProgress(int), so each value is sent once.
         */
        private int totalProgressIn100;

        /**
         * Total size used for the percentage and the completion check; taken from the task row and
         * replaced by the probed length on a fresh download.
         */
        private int fileLength;
        /**
         * Set under the DLTask lock in onThreadProgress so completion is handled once even if more
         * bytes arrive afterwards.
         */
        private boolean isFinished;
        private boolean isExists;
        private boolean isConnect = true;

        /**
         * 是否是断点续传
         */
        private boolean isResume;

        /**
         * Saved thread rows, one per worker to restart, when isResume is true.
         */
        private List<ThreadInfo> mThreadInfos;

        private DLTask(TaskInfo info, DLTaskListener listener) {
            this.info = info;
            this.mListener = listener;
            this.totalProgress = info.progress;
            this.fileLength = info.length;
            mThreads = new Vector<DLThread>();
            errorCodeHashtable = new Hashtable<DownloadException, Integer>();
            manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // 检测是否断点续传，如果task表存在
            if (sDBManager.queryTaskInfoByUrl(info.baseUrl) != null) {
                if (!info.dlLocalFile.exists()) {
                    sDBManager.deleteTaskInfo(info.baseUrl);
                }
                mThreadInfos = sDBManager.queryThreadInfos(info.baseUrl);
                if (null == mThreadInfos || 0 == mThreadInfos.size()) {
                    sDBManager.deleteTaskInfo(info.baseUrl);
                } else {
                    isResume = true;
                }
            }
        }

        public void setStop(boolean stop) {
            this.isStop = stop;
        }

        @Override
        public void run() {
            HttpURLConnection conn = null;
            try {
                // Both earlier tables are left before the stop check, so a task stopped while
                // queued is listed nowhere once it returns.
                sPreparing.remove(info.baseUrl);
                sTaskWaiting.remove(info.baseUrl);
                if (isStop) return;

                sTaskDLing.put(info.baseUrl, this);
                if (isResume) {
                    // Each saved row restarts from its stored start; count is the worker's index
                    // in mThreads.
                    for (ThreadInfo threadInfo : mThreadInfos) {
                        DLThread thread = new DLThread(threadInfo, this);
                        thread.info.count = mThreads.size();
                        mThreads.add(thread);
                        mExecutor.execute(thread);
                    }
                } else {
                    // url
                    URL url = new URL(info.realUrl);

                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestProperty("User-Agent", "android.zaxue.zaxue_android");
                    // Same one-byte probe as checkRemoteSizeValid: a 206 means ranges are
                    // supported and Content-Range carries the total size.
                    conn.setRequestProperty("SAMA", "Check206");
                    long t = 1;
                    final String range = "bytes=0-0";
                    conn.setRequestProperty("Range", range);
                    conn.setIfModifiedSince(t);
                    // if accept-Encoding == gzip，getContentLength() will return -1
                    conn.setRequestProperty("Accept-Encoding", "identity");

                    // content length
                    int conLength = -1;
                    if (conn.getResponseCode() == 206) {
                        try {
                            String contentRange = conn.getHeaderField("Content-Range");
                            contentRange = contentRange.replaceAll("^.*?/", "");
                            conLength = Integer.parseInt(contentRange);
                        } catch (Exception e) {
                        }
                    } else {
                        conLength = conn.getContentLength();
                    }

                    // On 206 the parsed total is used as is; a parse failure leaves -1, which
                    // leads to the start > end exception below.
                    if (conn.getResponseCode() == 206) {
                        fileLength = conLength;
                        // 已经存在的文件，则直接回调
                        if (info.dlLocalFile.exists() && info.dlLocalFile.length() == fileLength) {
                            // The .tmp file already has the full probed size, so it is renamed and
                            // reported finished without downloading.
                            isExists = true;
                            sTaskDLing.remove(info.baseUrl);
                            // rename file
                            File dest = new File(info.dlLocalFile.getPath().replaceAll("\\.tmp$", ""));
                            // An older file at the final name is deleted so the rename can take
                            // its place.
                            if (dest.exists()) {
                                dest.delete();
                            }
                            if (!info.dlLocalFile.renameTo(dest)) {
                                throw new DownloadException(Conf.DownloadError.DOWNLOAD_ERROR_RENAME_DOWNLOAD_FILE,
                                        String.format("[baseUrl:%s;realUrl:%s;fileName:%s]",
                                                info.baseUrl, info.realUrl, dest.getPath()));
                            }
                            info.dlLocalFile = dest;
                            if (mListener != null) {
                                mListener.onFinish(info.dlLocalFile);
                            }
                        } else {
                            // The probed length replaces the expected one in the row, and the row
                            // is inserted before any worker starts, so their progress has a task
                            // to belong to.
                            info.length = conLength;
                            sDBManager.insertTaskInfo(info);
                            // 开始文件下载，进行全载或多线程continue
                            int threads, lengths;
                            if (fileLength <= LENGTH_PER_THREAD) {
                                threads = 3;
                                lengths = fileLength / threads;
                            } else {
                                threads = fileLength / LENGTH_PER_THREAD;
                                lengths = LENGTH_PER_THREAD;
                            }
                            int start, end;
                            // These assignments set one range for the whole file whatever was
                            // computed above, so rest is fileLength % fileLength = 0 and the loop
                            // runs once: a 5000-byte file gives start 0 and end 4999.
                            threads = 1;
                            lengths = fileLength;
                            int rest = fileLength % lengths;
                            for (int i = 0; i < threads; i++) {
                                start = i * lengths;
                                end = start + lengths - 1;
                                if (i == 0) {
                                    end += rest;
                                }
                                // Reached when fileLength is negative: lengths -1 gives start 0
                                // and end -2.
                                if (start > end) {
                                    throw new DownloadException(Conf.DownloadError.DOWNLOAD_ERROR_THREAD_START_BIGGER_END,
                                            String.format("[Start:%d,End:%d]", start, end));
                                }
                                String id = UUID.randomUUID().toString();
                                ThreadInfo threadInfo = new ThreadInfo(info.dlLocalFile,
                                        info.baseUrl,
                                        info.realUrl,
                                        start, end, id);
                                // 创建线程表
                                threadInfo.count = mThreads.size();
                                // The row is saved before the worker starts, so the range is on
                                // record before any byte is written.
                                sDBManager.insertThreadInfo(threadInfo);

                                DLThread thread = new DLThread(threadInfo, this);
                                mThreads.add(thread);
                                mExecutor.execute(thread);

                            }
                        }
                    } else if (conn.getResponseCode() == 200) {
                        // A 200 means no range support: one worker fetches the whole body, and no
                        // task or thread row is inserted on this path.
                        fileLength = conLength;
                        if (fileLength != -1) {
                            // 已经存在的文件，则直接回调
                            if (info.dlLocalFile.exists() && info.dlLocalFile.length() == fileLength) {
                                sTaskDLing.remove(info.baseUrl);
                                // rename file
                                File dest = new File(info.dlLocalFile.getPath().replaceAll("\\.tmp$", ""));
                                if (dest.exists()) {
                                    dest.delete();
                                }
                                if (!info.dlLocalFile.renameTo(dest)) {
                                    throw new DownloadException(Conf.DownloadError.DOWNLOAD_ERROR_RENAME_DOWNLOAD_FILE,
                                            String.format("[baseUrl:%s;realUrl:%s;fileName:%s]",
                                                    info.baseUrl, info.realUrl, dest.getPath()));
                                }
                                info.dlLocalFile = dest;
                                if (mListener != null) {
                                    mListener.onFinish(info.dlLocalFile);
                                }
                            } else {
                                // The range end here is fileLength rather than fileLength - 1; the
                                // worker's read loop ends when the stream ends.
                                ThreadInfo threadInfo = new ThreadInfo(info.dlLocalFile,
                                        info.baseUrl,
                                        info.realUrl,
                                        0, fileLength, UUID.randomUUID().toString());
                                DLThread thread = new DLThread(threadInfo, this);
                                if (fileLength < 0) {
                                    throw new DownloadException(Conf.DownloadError.DOWNLOAD_ERROR_THREAD_START_BIGGER_END,
                                            String.format("[Start:%d,End:%d]", 0, fileLength));
                                }
                                mThreads.add(thread);
                                mExecutor.execute(thread);
                            }
                        } else {
                            // With no length known, up to about 300 characters of the body go into
                            // the error to show what came back.
                            InputStream is = conn.getInputStream();
                            BufferedReader br = new BufferedReader(new InputStreamReader(is));
                            String msg = "";
                            String temp = "";
                            while ((temp = br.readLine()) != null) {
                                msg += temp;
                                if (msg.length() > 300) {
                                    break;
                                }
                            }
                            is.close();
                            throw new DownloadException(Conf.DownloadError.DOWNLOAD_ERROR_RETURN_CONTENT_LENGTH_1,
                                    String.format("[baseUrl:%s;realUrl:%s;Content:%s]",
                                            info.baseUrl, info.realUrl, msg));
                        }
                    } else {
                        // Any other status fails the task with the code in the message.
                        throw new DownloadException(Conf.DownloadError.DOWNLOAD_ERROR_RESONSE_CODE_ERROR,
                                String.format("[baseUrl:%s;realUrl:%s;code:%d]",
                                        info.baseUrl, info.realUrl, conn.getResponseCode()));
                    }
                }
            } catch (Exception e) {
                // Progress is saved only for a task that has a row or is listed as downloading;
                // either way it leaves sTaskDLing, so isDownloading turns false.
                if (sDBManager.queryTaskInfoByUrl(info.baseUrl) != null ||
                        sTaskDLing.containsKey(info.baseUrl)) {
                    // 保存进度与更新状态
                    info.progress = totalProgress;
                    sDBManager.updateTaskInfo(info);
                    sTaskDLing.remove(info.baseUrl);
                }
                if (mListener != null) {
                    mListener.onError(new DownloadException(e, info.realUrl));
                }
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }

        @Override
        public void onThreadProgress(int progress) {
            // Called from every worker's read loop, so the lock serialises updates to
            // totalProgress and the completion step.
            synchronized (this) {
                if (isFinished) {
                    return;
                }
                totalProgress += progress;
                // Whole percent, truncated: 524288 of 1048576 bytes gives 50; onProgress(int)
                // fires only when this value changes.
                int tmp = (int) (1.0 * totalProgress / fileLength * 100);
                if (mListener != null && tmp != totalProgressIn100) {
                    mListener.onProgress(tmp);
                    totalProgressIn100 = tmp;
                }

                // The detailed callback with total size and byte count fires once at least 104857
                // more bytes have arrived since the last one.
                if (mListener != null && totalProgress - totalProgressLength >= 104857) {
                    mListener.onProgress(tmp, fileLength, totalProgress);
                    totalProgressLength = totalProgress;
                }

                // Completion is judged by counted bytes and then checked against the file's length
                // on disk; a mismatch reports UNKNOWN and keeps the .tmp name.
                if (totalProgress >= fileLength && !isFinished) {
                    isFinished = true;
                    // The task row is removed before either outcome, so DLPrepare will not resume
                    // this task from it.
                    sDBManager.deleteTaskInfo(info.baseUrl);
                    sTaskDLing.remove(info.baseUrl);
                    if (info.dlLocalFile.length() != fileLength) {
                        if (mListener != null) {
                            try {
                                mListener.onError(new DownloadException(Conf.DownloadError.DOWNLOAD_ERROR_UNKNOWN,
                                        String.format("[progress:%d;expect:%d;filelen:%d]",
                                                totalProgress, info.expectSize, info.dlLocalFile.length())));
                            } catch (Exception ignored) {
                            }
                        }
                        return;
                    } else {

                        // rename file
                        File dest = new File(info.dlLocalFile.getPath().replaceAll("\\.tmp$", ""));
                        // An older file at the final name is deleted so the rename can take its
                        // place.
                        if (dest.exists()) {
                            dest.delete();
                        }
                        if (!info.dlLocalFile.renameTo(dest)) {
                            if (mListener != null) {
                                mListener.onError(new DownloadException(Conf.DownloadError.DOWNLOAD_ERROR_RENAME_DOWNLOAD_FILE,
                                        String.format("[baseUrl:%s;realUrl:%s;fileName:%s]",
                                                info.baseUrl, info.realUrl, dest.getPath())));
                            }
                        } else {
                            if (mListener != null) {
                                mListener.onFinish(dest);
                            }
                        }
                    }
                }

                // After a stop, each progress call still arriving saves the current total to the
                // task row and drops the task from sTaskDLing.
                if (isStop) {
                    // 保存进度与更新状态
                    info.progress = totalProgress;
                    sDBManager.updateTaskInfo(info);
                    sTaskDLing.remove(info.baseUrl);
                }
            }
        }

        @Override
        public void onThreadStop(DLThread thread, DownloadException e) {
            // Runs on the worker's pool thread each time a worker ends: from its catch on failure,
            // from its finally otherwise. The TaskInfo counters track running, waiting, failed and
            // succeeded workers.
            info.runningThreadSum--;
            switch (thread.info.state) {
                case SUCCESS:
                    info.succeedThreadSum++;
                    break;
                case FAIL:
                    info.failedThreadSum++;
                    thread.info.retryCount++;
                    // Failures are grouped by error type, not by exception instance: the first
                    // exception of a type stays the key and its count goes up.
                    Iterator<Map.Entry<DownloadException, Integer>> iterator = errorCodeHashtable.entrySet().iterator();
                    boolean alreadyContain = false;
                    while (iterator.hasNext()) {
                        Map.Entry<DownloadException, Integer> entry = iterator.next();
                        DownloadException k = entry.getKey();
                        int v = entry.getValue();
                        if (k.getErrorType() == e.getErrorType()) {
                            errorCodeHashtable.put(k, ++v);
                            alreadyContain = true;
                            break;
                        }
                    }
                    if (!alreadyContain) {
                        errorCodeHashtable.put(e, 1);
                    }
                    // retryCount is raised before this check, so a worker gets up to 19 retries,
                    // 20 runs in all; START_BIGGER_END failures and stopped tasks are not retried.
                    if (thread.info.retryCount < (20) && !isStop && e.getErrorType() != Conf.DownloadError.DOWNLOAD_ERROR_THREAD_START_BIGGER_END) {
                        // 如果失败，需要更新线程状态用于失败重试机制
                        info.waitingThreadSum++;
                        // The 5-second wait holds this pool thread, and waitingThreadSum keeps the
                        // check below from treating the task as ended meanwhile.
                        try {
                            Thread.sleep(5 * 1000);
                        } catch (InterruptedException interrupted) {
                            interrupted.printStackTrace();
                        }
                        if (!isStop) {
                            mExecutor.execute(thread);
                        } else {
                            // A stop during the wait drops the retry and takes back its waiting
                            // count.
                            info.waitingThreadSum--;
                        }
                    }
                    break;
                default:
            }
            // With no worker running or waiting the task is over: progress is saved and it leaves
            // sTaskDLing.
            if (info.runningThreadSum < 1 && info.waitingThreadSum < 1) {
                // 保存进度与更新状态
                info.progress = totalProgress;
                sDBManager.updateTaskInfo(info);
                sTaskDLing.remove(info.baseUrl);

                // A stop is not reported as an error; otherwise the error type counted most often
                // goes to the listener, ties going to whichever the table iterates first.
                if (info.failedThreadSum > 0 && !isStop) {
                    // 上报出现次数最多的错误
                    int counter = 0;
                    DownloadException cauchDownloadException = new DownloadException(Conf.DownloadError.DOWNLOAD_ERROR_UNKNOWN,
                            "");
                    for (Map.Entry<DownloadException, Integer> kv : errorCodeHashtable.entrySet()) {
                        if (kv.getValue() > counter) {
                            counter = kv.getValue();
                            cauchDownloadException = kv.getKey();
                        }
                    }
                    if (mListener != null) {
                        mListener.onError(cauchDownloadException);
                    }
                }
            }
        }

        /**
         * Downloads one inclusive byte range into its place in the target file, keeping info.start
         * at the next byte to fetch so the range can be resumed or retried.
         */
        public class DLThread implements Runnable {
            private ThreadInfo info;
            private IDLThreadListener mListener;
            private boolean isThreadStop = false;
            /**
             * Bytes received in the current run of this worker.
             */
            private int progress;

            public DLThread(ThreadInfo info, IDLThreadListener listener) {
                this.info = info;
                this.mListener = listener;
            }

            @Override
            public void run() {
                HttpURLConnection conn = null;
                InputStream is = null;
                RandomAccessFile raf = null;
                try {
                    // 失败重试需要更新状态
                    if (info.retryCount > 0) {
                        // A retried run takes back the failed and waiting counts that onThreadStop
                        // added before rescheduling it.
                        DLTask.this.info.failedThreadSum--;
                        DLTask.this.info.waitingThreadSum--;
                    }
                    DLTask.this.info.runningThreadSum++;
                    info.state = ThreadInfo.State.RUNNING;
                    // Returning here still runs the finally block, which reports state RUNNING to
                    // onThreadStop, so the running count is taken back.
                    if (isStop) {
                        return;
                    }
                    // The loop below never moves start past end, so a range read to its last byte
                    // is left with start == end and lands here if it runs again.
                    if (info.start >= info.end) {
                        throw new DownloadException(Conf.DownloadError.DOWNLOAD_ERROR_THREAD_START_BIGGER_END,
                                String.format("[Start:%d,End:%d]", info.start, info.end));
                    }
                    // The real URL is looked up again on every run, retries included, and kept in
                    // this thread's info.
                    info.realUrl = NetUtil.getRealDownloadUrl(info.baseUrl, DLTask.this.info.expectSize);

                    URL url = new URL(info.realUrl);
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestProperty("User-Agent", "android.zaxue.zaxue_android");
                    conn.setRequestProperty("SAMA", "RequestRange" + info.start + "-" + info.end);
                    conn.setRequestProperty("Range", "bytes=" + info.start + "-" + info.end);
                    conn.setRequestProperty("Accept-Encoding", "identity");
                    conn.setIfModifiedSince(1L);
                    // "rwd" writes file content to storage synchronously; each worker opens its
                    // own handle and seeks to its own range.
                    raf = new RandomAccessFile(info.dlLocalFile, "rwd");

                    if (conn.getResponseCode() == 206 || conn.getResponseCode() == 200) {
                        if (conn.getResponseCode() == 200) {
                            // 多线程下载时出现 206 变 200 的情况，提示服务可能有问题
                            // 如果出现情况可能文件下载会损坏，所以抛访问异常
                            if (mThreads.size() > 1) {
                                throw new DownloadException(Conf.DownloadError.DOWNLOAD_ERROR_HOST_206_THEN_200,
                                        String.format("[baseUrl:%s;realUrl:%s]",
                                                info.baseUrl, info.realUrl));
                            } else {
                                // A lone worker accepts the full body instead: it writes from
                                // offset 0, and the task's counters restart at 0 so the percentage
                                // stays in step.
                                info.start = 0;
                                totalProgress = 0;
                                totalProgressLength = 0;
                                totalProgressIn100 = 0;
                            }
                        }
                        //开始读取文件
                        is = conn.getInputStream();
                        raf.seek(info.start);
                        // A retry counts from the offset reached before the failure, which
                        // info.start keeps after every read, so no byte is counted twice.
                        progress = 0;
                        // total is end - start, one less than the bytes in the inclusive range;
                        // originStart anchors the offset updates below.
                        int len = -1, total = info.end - info.start, i = 0, originStart = info.start;
                        byte[] buf = new byte[1024];
                        while (!isStop && (len = is.read(buf)) != -1) {
                            raf.write(buf, 0, len);
                            progress += len;
                            // info.start follows the bytes written but is capped at end: for range
                            // 0..999 after 1000 bytes it stays at 999.
                            if (progress + originStart <= info.end) {
                                info.start = progress + originStart;
                            }
                            // Each read is reported at once so the DLTask can sum all workers.
                            mListener.onThreadProgress(len);

                            // 保存进度
                            if (++i >= 1024) {
                                i = 0;
                                sDBManager.updateThreadInfo(info);
                            }

                            // Once this range is fully received (its end byte included, so one byte
                            // more than end - start), its row is removed so that it is not resumed.
                            if (progress > total) {
                                // 移除线程表
                                sDBManager.deleteThreadInfoById(info.id);
                            }
                        }
                        // The stream ending without a stop counts as success; a stop sets state NO
                        // and saves the reached offset for a later resume.
                        if (!isStop) {
                            info.state = ThreadInfo.State.SUCCESS;
                        } else {
                            info.state = ThreadInfo.State.NO;
                            if (progress + originStart <= info.end) {
                                info.start = progress + originStart;
                            }
                            sDBManager.updateThreadInfo(info);
                        }
                    } else {
                        throw new DownloadException(Conf.DownloadError.DOWNLOAD_ERROR_RESONSE_CODE_ERROR,
                                String.format("[baseUrl:%s;realUrl:%s;code:%d]",
                                        info.baseUrl, info.realUrl, conn.getResponseCode()));
                    }
                } catch (Exception e) {
                    // The failure goes to onThreadStop right here, which may sleep 5 s and
                    // reschedule this same object before the finally block saves the row and
                    // closes this run's stream and file.
                    info.state = ThreadInfo.State.FAIL;
                    mListener.onThreadStop(this, new DownloadException(e,
                            String.format("[baseUrl:%s;realUrl:%s]",
                                    info.baseUrl, info.realUrl)));
                } finally {
                    // 更新当前状态，方便重试机制
                    sDBManager.updateThreadInfo(info);
                    // Failures were reported in the catch, so only other ends (success, stop,
                    // early return) are reported here, after the row has been saved.
                    if (info.state != ThreadInfo.State.FAIL) {
                        mListener.onThreadStop(this, null);
                    }
                    try {
                        if (is != null) {
                            is.close();
                        }
                        if (raf != null) {
                            raf.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        }

        /**
         * Builds a one-line status: each worker's state in list order, then after " | _" the
         * workers not counted as running, failed or succeeded, then running (-), failed (x),
         * succeeded (=) and total (/); one running worker out of one gives the counts _0 -1 x0 =0
         * /1.
         */
        public String logDLTaskState() {
            String result = "";
            for (DLThread t : mThreads) {
                result = result + t.info.state;
            }
            result = result + " | _" + (mThreads.size() - info.runningThreadSum
                    - info.failedThreadSum
                    - info.succeedThreadSum);
            result = result + " -" + info.runningThreadSum;
            result = result + " x" + info.failedThreadSum;
            result = result + " =" + info.succeedThreadSum;
            result = result + " /" + mThreads.size();
            return result;
        }
    }
}
