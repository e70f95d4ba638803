/*
 * Runs one download task on its own thread, started from the constructor, fetching each clip URL
 * of a DownloadInfo in turn over HTTP or through RtmpDump into a ".dm" temp file. That temp file
 * is renamed to the clip file once its length checks out. run() loops on download(), which returns
 * a numeric code, and maps that code to a timed retry, a reparse or a final status written through
 * updateStatus() and the DownloadCallback. Progress is shared through the task object:
 * BufferedFileWriter reports written bytes to onBytesWritten, RtmpDump reports through setProgress
 * and setStatusCode, and saveStream persists byte counts and speed at most about once a second.
 * The static lastNetCheck and netAvailable fields are shared by every instance and cache a Wi-Fi
 * connectivity probe.
 */
package com.rallero.video.download;

import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;

import com.rallero.video.file.FileUtils;
import com.rallero.video.download.BufferedFileWriter.WriteListener;
import com.rallero.video.download.DownloadUtils.DownloadErrorException;
import com.rallero.video.download.DownloadUtils.ServerResponseException;
import com.rallero.video.download.DownloadUtils.DownloadException;
import com.rallero.video.download.RtmpDump.RtmpArgs;
import com.rallero.video.download.RtmpDump.RtmpListener;
import com.rallero.video.settings.LocaleNames;
import com.rallero.video.parser.common.Logger;

public final class DownloadThread implements Runnable, RtmpListener, WriteListener {
    /**
     * Static, so every DownloadThread shares the time of the last Wi-Fi probe and its result;
     * download() probes again when the result is older than 120 s or the last probe failed.
     */
    private static long lastNetCheck = 0;
    private static boolean netAvailable = true;

    protected Context context;
    protected Thread thread;
    DownloadInfo task;
    /**
     * Fixed in the constructor from the page URL. It makes resumed responses subtract 13 from the
     * expected size and lets saveStream drop 13 leading bytes.
     */
    private boolean isMgtv;
    DownloadCallback callback;
    ClipHelper helper;
    /**
     * Set by download() when a resumed response for an isMgtv page lacks Content-Range;
     * saveStream() then discards 13 leading bytes once and clears it.
     */
    private boolean skipPending;
    /**
     * Set on the first qualifying 403 and never cleared. Afterwards a 403 no longer yields 102,
     * and resumed requests carry only the start= query without a Range header.
     */
    private boolean mgtvForbidden;

    /**
     * Scratch state created once in run() and passed to every download() attempt. Redirect and
     * retry counters, the current URL, canResume, errorCount and speed bookkeeping therefore
     * survive between attempts, while reset() clears the per-attempt fields.
     */
    protected final static class DownloadState {
        public int redirectCount;
        public int retryCount;
        public String url;
        public String tempPath;
        public String finalPath;
        public String contentDisposition;
        public String contentLocation;
        public String mimeType;
        public long startTime;
        public long lastUpdateTime;
        public long lastSpeedBytes;
        public long lastSavedBytes;
        public boolean canResume;
        public long expectedTotal;
        public long contentLength;
        public long writtenBytes;
        public long totalBytes;
        public int networkType;
        public int speed;
        public long resumeOffset;
        public BufferedFileWriter output;
        public int errorCount;

        public DownloadState() {
            redirectCount = 0;
            retryCount = 0;
            startTime = System.currentTimeMillis();
            lastUpdateTime = System.currentTimeMillis();

            lastSpeedBytes = 0;
            lastSavedBytes = 0;
            canResume = true;
            resumeOffset = 0;
            output = null;
            errorCount = 0;
            reset();
        }

        /**
         * Called at the start of each attempt. resumeOffset is zeroed only while canResume holds;
         * otherwise the previous attempt's offset carries over unless the .dm check in download()
         * replaces it. Here -1 marks expectedTotal, contentLength and networkType as unknown.
         */
        final void reset() {
            if (canResume) {
                resumeOffset = 0;
                Logger.debug("Marlo", "reset to 0");
            }
            mimeType = null;
            expectedTotal = -1;
            contentLength = -1;
            writtenBytes = 0;
            networkType = -1;
        }
    }

    /**
     * The thread is started here, so constructing the object begins the download; ClipHelper gets
     * the same task and callback.
     */
    public DownloadThread(Context context, DownloadInfo task, DownloadCallback callback) {
        skipPending = false;
        mgtvForbidden = false;
        this.context = context;
        this.task = task;
        this.isMgtv = task.pageUrl.contains(".mgtv.com/");
        this.callback = callback;
        helper = new ClipHelper(context, this.task, callback);
        this.thread = new Thread(this);
        this.thread.start();
    }

    /**
     * Returns true only when task.status ends up as 9, and run() keeps looping in that case. Codes
     * 103 and 20, and any task with control 2, force status 20 and persist no ContentValues.
     */
    private boolean updateStatus(int statusCode) {
        boolean needStopService = false;
        if (statusCode == 103
                || statusCode == 20
                || task.control == 2) {
            task.status = 20;
            callback.update(task, task.status, null);
        } else {
            ContentValues values = new ContentValues();
            // Status 0 means one clip finished: advance to the next clip, fold its bytes into
            // clipBytes and clear flag 8 so the next response names a new clip file. The task
            // status itself becomes 0 only after the last clip; with 3 clip URLs, finishing index
            // 2 makes currentClip 3 and stores status 0 with finaltime.
            if (statusCode == 0) {
                task.currentClip++;
                task.clipBytes += task.currentClipBytes;
                task.currentClipBytes = 0;
                task.currentClipSize = -1;
                task.clearFlag(8);
                values.put("currentclip", task.currentClip);
                values.put("currentclipsize", task.currentClipSize);
                values.put("clipbytes", task.clipBytes);
                values.put("flags", task.flags);
                if (task.currentClip >= task.clipUrls.length) {
                    values.put("status", statusCode);
                    values.put("finaltime", System.currentTimeMillis());
                    task.status = statusCode;
                }
            } else {
                values.put("status", statusCode);
                task.status = statusCode;
            }
            values.put("currentclipbytes", task.currentClipBytes);
            // Status 9 uses the update overload without a code. Other statuses pass statusCode,
            // which after a non-final clip is 0 while task.status is left unchanged.
            if (task.status != 9) {
                callback.update(task, statusCode, values);
            } else {
                callback.update(task, values);
            }
            needStopService = task.status == 9;
        }
        return needStopService;
    }

    /**
     * A partial wake lock is held for the whole loop and released only after it ends. While a
     * delay is pending, the loop polls every 50 ms and calls notifyUpdate() on each pass. So a
     * DownloadErrorException from notifyUpdate() ends the loop even during a wait, using that
     * exception's code.
     */
    @Override
    public final void run() {
        DownloadCallback callback = this.callback;
        DownloadInfo task = this.task;
        DownloadState state = new DownloadState();
        PowerManager powerManager = (PowerManager) this.context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "DmDownloadThread");
        wakeLock.acquire();
        state.url = null;
        Logger.debug("Marlo", "downloading:" + task.title);
        // delay holds an absolute wall-clock deadline, not a duration; 0 means attempt now.
        long delay = 0;
        // Counts every attempt in this run and is never reset, unlike state.retryCount, so the >5
        // and >3 limits below apply to the whole run.
        int retryCount = 0;
        while (true) {
            if (delay > 0) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                }
                if (delay <= System.currentTimeMillis()) {
                    delay = 0;
                }
            }
            if (delay == 0) {
                int statusCode = download(state);
                new StringBuilder("while retryCount:").append(retryCount).append(",").append(
                        statusCode);
                // 102 backs off 2 s with fresh redirect and retry counters; errorCodeFor and the
                // first qualifying 403 produce it.
                if (statusCode == 102) {
                    state.redirectCount = 0;
                    state.retryCount = 0;
                    delay = System.currentTimeMillis() + 2000;
                } else if (statusCode == 104) {
                    state.retryCount = 0;
                    delay = System.currentTimeMillis() + 100;
                } else if (statusCode == 105) {
                    state.redirectCount = 0;
                    state.url = null;
                    if (retryCount > 5) {
                        updateStatus(statusCode);
                        break;
                    }
                } else if (statusCode == 106) {
                    state.redirectCount = 0;
                    state.url = null;
                    FileUtils.getFile(task.currentClipFile + ".dm").delete();
                } else if (statusCode == 12 ||
                           statusCode == 4 ||
                           statusCode == 6 ||
                           statusCode == 5)
                {
                    state.retryCount = 0;
                    state.redirectCount = 0;
                    state.url = null;

                    if (retryCount > 3) {
                        if(!updateStatus(statusCode)) {
                            try {
                                Thread.sleep(retryCount * 2000 + 500);
                            } catch (InterruptedException e) {
                            }
                            break;
                        }
                    }

                    if(retryCount <=3) {
                        try {
                            Thread.sleep(retryCount * 2000 + 500);
                        } catch (InterruptedException e2) {
                        }
                    }

                } else {
                    state.retryCount = 0;
                    state.redirectCount = 0;
                    state.url = null;
                    if (!updateStatus(statusCode)) {
                        break;
                    }
                }
                retryCount++;
            }
            // Runs on every pass, including the 50 ms polls while a delay is pending.
            try {
                task.notifyUpdate();
            } catch (DownloadErrorException localDownloadException) {
                updateStatus(localDownloadException.errorCode);
                break;

            }
        }
        if (wakeLock != null) {
            wakeLock.release();
        }
        // finish() and clearing running happen however the loop ended, after the wake lock is
        // released.
        task.finish();
        task.running = false;
    }

    /**
     * One attempt at the current clip. It returns 0 when the clip is complete or nothing is left,
     * otherwise the DownloadErrorException code. Any other Throwable, including parseMimeType's
     * exception, becomes 6. finally always aborts the request and closes the writer.
     */
    private int download(DownloadState state) {
        int result = 0;
        HttpGet request = null;
        HttpResponse response = null;
        int statusLine = 0;
        InputStream entityStream = null;
        // Clear per-attempt fields, then seed expectedTotal with the stored clip size, so it stays
        // the size when the response is chunked or has no Content-Length.
        state.reset();
        state.expectedTotal = task.currentClipSize;
        DefaultHttpClient httpClient = DownloadUtils.getHttpClient();
        // 3xx responses are handled below, where hops are counted in state.redirectCount and
        // resolved against state.url.
        httpClient.setRedirectHandler(new NoRedirectHandler(this));
        try {
            state.networkType = task.getNetworkType();
            // -2 maps to 11 and any other negative type to 10.
            if (state.networkType < 0) {
                int errorCode;
                if (state.networkType == -2) {
                    errorCode = 11;
                } else {
                    errorCode = 10;
                }
                throw new DownloadErrorException(errorCode, "network not work!");
            }
            NetworkInfo activeNetworkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            if (activeNetworkInfo != null && activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                // on wifi, re-check real connectivity at most every two minutes
                if (System.currentTimeMillis() - lastNetCheck > 120000 || !netAvailable) {
                    netAvailable = NetworkUtils.checkConnectivity();
                    lastNetCheck = System.currentTimeMillis();
                }
                if (!netAvailable) {
                    throw new DownloadErrorException(10, "network not work!");
                }
            }

            // Parsing is skipped only on the first try of a task with flag 4; any retry that
            // raised state.retryCount forces helper.parse(). If parsing leaves currentClip past
            // the last URL, nothing is fetched and 0 is returned.
            boolean noNeedParse = task.hasFlag(4) && state.retryCount == 0;
            boolean complete = false;
            if (!noNeedParse) {
                helper.parse();
                if (task.currentClip >= task.clipUrls.length) {
                    complete = true;
                }
            }
            if (!complete) {
                // state.url survives attempts, so a redirect target resolved earlier is reused
                // until a branch in run() nulls it.
                if (state.url == null) {
                    state.url = task.clipUrls[task.currentClip];
                }
                // Flag 2 marks that the output location was prepared. A single-clip task only
                // stores mergestatus 2. A multi-clip task gets a fresh directory, with the
                // language name in brackets when set, and .notmerge and .nomedia marker files.
                if (!task.hasFlag(2)) {
                    ContentValues values = new ContentValues();
                    if (task.clipUrls.length == 1) {
                        values.put("mergestatus", Integer.valueOf(2));
                    } else {
                        String extraPath;
                        File file;
                        extraPath = task.path;
                        if (task.language != null) {
                            extraPath = extraPath + "["
                                    + LocaleNames.getLanguageName(context.getResources(), task.language)
                                    + "]";
                        }
                        String path = DownloadUtils.makeUniquePath(extraPath);
                        file = FileUtils.getFile(path);
                        boolean created = file.mkdirs() || file.isDirectory();
                        int index = 0;
                        String fileName = path;
                        // fall back to "<path>-<n>" when the directory cannot be created
                        while (!created && index < 50) {
                            fileName = path + "-" + index;
                            File prepareFile = FileUtils.getFile(fileName);
                            created = prepareFile.mkdirs() || prepareFile.isDirectory();
                            index++;
                        }
                        if (created) {
                            Logger.debug("Marlo", "makeDir:" + fileName);
                            task.path = fileName;
                            File notMergeFile = FileUtils.getFile(fileName, ".notmerge");
                            try {
                                notMergeFile.createNewFile();
                            } catch (Exception localException) {
                            }
                            File noMediaFile = FileUtils.getFile(fileName, ".nomedia");
                            try {
                                noMediaFile.createNewFile();
                            } catch (Exception localException) {
                            }
                            values.put("path", fileName);
                        } else if (!DownloadUtils.isStorageAvailable(task.path)) {
                            throw new DownloadErrorException(1,
                                    "external media not mounted while makedirs");
                        } else {
                            throw new DownloadErrorException(3,
                                    "makedirs error");
                        }
                    }
                    task.setFlag(2);
                    values.put("flags", task.flags);
                    callback.update(task, values);
                }
                // statusLine is a local switch, not an HTTP status: 0 means fetch, 1 means the .dm
                // file already held the whole clip and was finalised.
                if (TextUtils.isEmpty(task.currentClipFile)) {
                    statusLine = 0;
                } else {
                    File dmFile = FileUtils.getFile(task.currentClipFile + ".dm");
                    // The .dm length is reconciled with the stored byte count. Shorter discards
                    // the file and restarts, longer resumes from the stored count, and equal
                    // resumes from the file end unless that already reaches currentClipSize. For
                    // example, stored 500 with a file of 800 resumes at 500.
                    if (dmFile.exists()) {
                        state.resumeOffset = dmFile.length();
                        if (state.resumeOffset < task.currentClipBytes) {
                            dmFile.delete();
                            state.resumeOffset = 0;
                            statusLine = 0;
                        } else if (state.resumeOffset > task.currentClipBytes) {
                            state.resumeOffset = task.currentClipBytes;
                            statusLine = 0;
                        } else if (task.currentClipSize >= 0 && state.resumeOffset >= task.currentClipSize) {
                            task.currentClipBytes = task.currentClipSize;
                            state.tempPath = task.currentClipFile + ".dm";
                            state.finalPath = task.currentClipFile;
                            finishDownload(state);
                            statusLine = 1;
                        } else {
                            statusLine = 0;
                        }
                    }
                }
                if (statusLine == 0) {
                    String transferEncoding;
                    // Protocol 1 hands the clip to RtmpDump, with state.url holding a JSON array
                    // of its arguments.
                    if (task.protocol == 1) {
                        downloadRtmp(state);
                    } else {
                        request = new HttpGet(state.url);
                        new StringBuilder("can resume:").append(state.canResume).append(",").append(state.resumeOffset);
                        // Pages not matching the host string resume with a plain Range header.
                        if (state.canResume && !task.pageUrl.contains(".mgtv.com/") && state.resumeOffset > 0) {
                            request.setHeader("Range", "bytes=" + state.resumeOffset + "-");
                        } else if (task.pageUrl.contains(".mgtv.com/") && state.resumeOffset > 0) {
                            // start= goes on this request only, so a retry that keeps
                            // state.url does not add a second one.
                            String startUrl;
                            // A URL that already has a query gets "&start=1000" for offset 1000,
                            // one without gets "?start=1000".
                            if (state.url == null || !state.url.contains("?")) {
                                startUrl = state.url + "?start=" + state.resumeOffset;
                            } else {
                                startUrl = state.url + "&start=" + state.resumeOffset;
                            }
                            request = new HttpGet(startUrl);
                            if (!mgtvForbidden) {
                                Logger.debug("Marlo", "has403Hunan:" + startUrl);
                                request.setHeader("Range", "bytes=" + state.resumeOffset + "-");
                            }
                            new StringBuilder("mRequestUrl:").append(startUrl);
                        }

                        // A fixed desktop-browser User-Agent is used when the task supplies none;
                        // certain page hosts then get a Referer, DNT and Keep-Alive, or a
                        // different User-Agent.
                        if (TextUtils.isEmpty(task.userAgent)) {
                            request.setHeader("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/47.0.2526.73 Safari/537.36");
                        } else {
                            request.setHeader("User-Agent", task.userAgent);
                        }
                        if (task.pageUrl.contains("mgtv.com/") || task.pageUrl.contains("v.163.com")) {
                            request.setHeader("Referer", task.pageUrl);
                            Logger.debug("Marlo", "header:" + task.pageUrl);
                            request.setHeader("DNT", "1");
                            request.setHeader("Connection", "Keep-Alive");
                        } else if (task.pageUrl.contains(".56.com/")) {
                            request.setHeader("User-Agent", "PFVRequest 2.2.13");
                        }

                        if (task.pageUrl.contains("pptv.com/")) {
                            request.setHeader("Referer", "http://player.pplive.cn/ikan/3.2.1.4/player4player2.swf");
                        }

                        // Only the first hop of a redirect chain goes through the backup-host path
                        // in executeRequest.
                        response = executeRequest(state, httpClient, request);
                        int statusCode = response.getStatusLine().getStatusCode();
                        String mimeType;
                        // With no Location, 3xx reparses via 105 until state.retryCount passes 5,
                        // then gives 5. More than 7 hops gives 5. Otherwise the Location is
                        // resolved into state.url and ServerResponseException ends the attempt
                        // with its code, keeping that URL for the next one.
                        if (statusCode == 301 || statusCode == 302 || statusCode == 303 || statusCode == 307) {
                            Header header = response.getFirstHeader("Location");
                            state.redirectCount++;
                            if (header == null) {
                                if (state.retryCount > 5) {
                                    throw new DownloadErrorException(5, "http response status :" + statusCode + " reparse count" + state.retryCount);
                                }
                                state.retryCount++;
                                throw new DownloadErrorException(105, "parse again:" + statusCode);
                            } else if (state.redirectCount > 7) {
                                throw new DownloadErrorException(5, "http response status :" + statusCode);
                            } else {
                                try {
                                    state.url = new URI(state.url).resolve(new URI(header.getValue())).toString();
                                    throw new ServerResponseException("redirect retry");
                                } catch (URISyntaxException e2) {
                                    throw new DownloadErrorException(4, "Couldn't resolve redirect URI");
                                }
                            }
                        } else if (statusCode == 404 || statusCode == 403 || statusCode == 405) {
                        	if (task.pageUrl.contains("sohu.com") && statusCode == 403 && state.retryCount < 5) {
                        	    state.retryCount++;
                                Log.v("Marlo", "403:" + state.retryCount);
                        	    throw new DownloadErrorException(106, "http response status :" + statusCode);
                        	} else if (task.pageUrl.contains("mgtv.com") && statusCode == 403 && state.retryCount < 5 && !mgtvForbidden) {
                                mgtvForbidden = true;
                                throw new DownloadErrorException(102, "http response status :" + statusCode);
                            } else if (state.retryCount > 5) {
                        	    throw new DownloadErrorException(5, "http response status :" + statusCode);
                            } else {
                        		state.retryCount++;
                        		if (state.retryCount > 10) {
                        			throw new DownloadErrorException(12, "parse error:" + statusCode);
                        		}
                        		throw new DownloadErrorException(105, "parse again:" + statusCode);
                            }
                        } else if (statusCode == 200 || statusCode == 206) {
                            entityStream = openStream(state, response);
                            // On a resumed request without Content-Range, isMgtv pages switch
                            // canResume off and set skipPending. Other pages reset resumeOffset to
                            // 0, so the existing .dm is truncated below and rewritten from its
                            // start.
                            if (state.resumeOffset > 0) {
                                Header rangeHeader = response.getFirstHeader("Content-Range");
                                if (rangeHeader == null && task.pageUrl.contains(".mgtv.com/") && state.canResume) {
                                    Logger.warn("Marlo", "no content-range:" + state.url);
                                    state.canResume = false;
                                    skipPending = true;
                                }
                                if (rangeHeader == null && !task.pageUrl.contains(".mgtv.com/")) {
                                    state.resumeOffset = 0;
                                    Logger.warn("Marlo", "cant resume download");
                                }
                            }

                            Header contentDisposition = response.getFirstHeader("Content-Disposition");
                            if (contentDisposition != null) {
                                state.contentDisposition = contentDisposition.getValue();
                            }
                            Header contentLocation = response.getFirstHeader("Content-Location");
                            if (contentLocation != null) {
                                state.contentLocation = contentLocation.getValue();
                            }
                            // reset() nulled mimeType, so this parses whenever Content-Type is
                            // present. An HTML-like type throws from parseMimeType and ends the
                            // attempt with 6.
                            if (state.mimeType == null) {
                                Header mimeHeader = response.getFirstHeader("Content-Type");
                                if (mimeHeader != null) {
                                    mimeType = parseMimeType(mimeHeader.getValue());
                                    state.mimeType = mimeType;
                                }
                            }
                            Header header = response.getFirstHeader("Transfer-Encoding");
                            if (header != null) {
                                transferEncoding = header.getValue();
                            } else {
                                transferEncoding = null;
                            }
                            // Any Transfer-Encoding keeps the seeded expectedTotal. With
                            // Content-Length 900 and resumeOffset 100, expectedTotal is 1000, or
                            // 987 for isMgtv.
                            if (transferEncoding == null) {
                                header = response.getFirstHeader("Content-Length");
                                if (header != null) {
                                    state.contentLength = Long.parseLong(header.getValue());
                                    state.expectedTotal = Long.parseLong(header.getValue()) + state.resumeOffset;
                                    if (isMgtv && state.resumeOffset > 0) {
                                        state.expectedTotal -= 13;
                                    }
                                }
                            }
                            // Overwrites the stored clip size, possibly with -1 when it is
                            // unknown.
                            task.currentClipSize = state.expectedTotal;
                            // Flag 8 means this clip already has a persisted file name, so only
                            // the first response of a clip names it. The estimated total is
                            // clipBytes plus expectedTotal times the clips left, including this
                            // one. For example, 40 MB done with four 10 MB clips left gives 80 MB.
                            // An unknown clip size leaves the stored total as it is.
                            if (!task.hasFlag(8)) {
                                task.currentClipFile = buildClipName(state);
                                task.currentClipBytes = 0;
                                task.setFlag(8);
                                ContentValues values = new ContentValues();
                                if (task.currentClip == 0) {
                                    values.put("firstclip", task.currentClipFile);
                                }
                                values.put("currentclipfile", task.currentClipFile);
                                values.put("currentclipsize", task.currentClipSize);
                                values.put("currentclipbytes", task.currentClipBytes);
                                values.put("ext", task.ext);
                                if (!task.hasFlag(1) && state.expectedTotal >= 0) {
                                    values.put("totalbytes", task.clipBytes + state.expectedTotal
                                            * (task.clipUrls.length - task.currentClip));
                                }
                                values.put("flags", task.flags);
                                callback.update(task, values);
                            } else if (task.currentClipBytes != state.resumeOffset) {
                                ContentValues values = new ContentValues();
                                task.currentClipBytes = state.resumeOffset;
                                values.put("currentclipbytes", task.currentClipBytes);
                                callback.update(task, values);
                            }
                            long availableBytes;
                            // Only the bytes still to come are checked for space; an unknown size
                            // checks 0.
                            if (state.expectedTotal < 0) {
                                availableBytes = 0;
                            } else {
                                availableBytes = state.expectedTotal - state.resumeOffset;
                            }
                            try {
                                DownloadUtils.checkSpace(availableBytes, task.path);
                            } catch (DownloadException localStorageException) {
                                throw new DownloadErrorException(localStorageException.errorCode,
                                        localStorageException.message);
                            }
                            state.tempPath = task.currentClipFile + ".dm";
                            state.finalPath = task.currentClipFile;
                            File targetFile = FileUtils.getFile(state.tempPath);
                            // An existing .dm is truncated only when starting from 0; with an
                            // offset it is kept for the writer to continue.
                            if (targetFile.exists()) {
                                if (state.resumeOffset == 0) {
                                    targetFile.delete();
                                    try {
                                        targetFile.createNewFile();
                                    } catch (IOException e3) {
                                        throw new DownloadErrorException(3, "create new file error");
                                    }
                                }
                            } else {
                                try {
                                    targetFile.createNewFile();
                                } catch (IOException e4) {
                                    throw new DownloadErrorException(3, "create new file error");
                                }
                            }
                            try {
                                // this is passed as the WriteListener, whose onBytesWritten adds
                                // to task.currentClipBytes.
                                state.output = new BufferedFileWriter(targetFile, state.resumeOffset, this);
                            } catch (FileNotFoundException e5) {
                                throw new DownloadErrorException(3, "create new file error");
                            } catch (IOException e6) {
                                throw new DownloadErrorException(3, "seek file error");
                            }
                            saveStream(state, entityStream);
                        } else if (state.retryCount > 5) {
                            throw new DownloadErrorException(5, "http response status :" + statusCode + " reparse count" + state.retryCount);
                        } else {
                            state.retryCount++;
                            throw new DownloadErrorException(105, "parse again:" + statusCode);
                        }
                    }
                }
            }
        } catch (ServerResponseException localRedirectException) {
            // Redirects end the attempt with this exception's code, like any
            // DownloadErrorException.
            result = localRedirectException.errorCode;
        } catch (DownloadErrorException e) {
            result = e.errorCode;
        } catch (Throwable localThrowable) {
            // Runtime failures such as a non-numeric Content-Length also end here as 6.
            Logger.warn("Marlo", "download failed 3: ", localThrowable);
            result = 6;
        } finally {
            // Runs on success and failure alike; an output already closed by finishDownload is
            // null, and close failures here are ignored.
            if (request != null) {
                request.abort();
            }
            try {
                if (state.output != null) {
                    state.output.flush();
                    state.output.close();
                }
                state.output = null;
            } catch (IOException localIOException1) {
            }
        }
        return result;
    }

    /**
     * Copies the body in 128 KiB reads into state.output until end of stream or until
     * contentLength bytes were counted, then finalises the clip through finishDownload. Counters
     * are raised before each write, and errorCount is cleared after every successful read.
     */
    private void saveStream(DownloadState state, InputStream entityStream) throws DownloadErrorException {
        byte[] data = new byte[131072];
        boolean closeConnection = false;
        do {
            int bytesRead = 0;
            if (isMgtv && skipPending) {
                // drop the 13 leading bytes of an mgtv stream resumed without Content-Range
                Logger.debug("Marlo", "skip 13 bytes");
                // Each read asks only for the bytes still to skip, so exactly 13 are dropped.
                // continue jumps to the while check, where closeConnection is still false.
                while (bytesRead < 13) {
                    int skipBytesRead;
                    skipBytesRead = readChunk(state, data, entityStream, 13 - bytesRead);
                    if (skipBytesRead == -1) {
                        finishDownload(state);
                        return;
                    }
                    bytesRead += skipBytesRead;
                }
                skipPending = false;
                continue;
            } else {
                bytesRead = readChunk(state, data, entityStream, 131072);
                if (bytesRead == -1) {
                    finishDownload(state);
                    return;
                }
            }
            // Trims the last read so no more than contentLength bytes are written: contentLength
            // 1000, writtenBytes 900 and a 300-byte read write 100 and end the loop.
            if (state.contentLength != -1 && bytesRead >= state.contentLength - state.writtenBytes) {
                bytesRead = (int) (state.contentLength - state.writtenBytes);
                closeConnection = true;
            }
            if (bytesRead < 0) {
                bytesRead = 0;
            }
            state.writtenBytes += bytesRead;
            state.totalBytes += bytesRead;
            state.errorCount = 0;
            try {
                state.output.write(data, bytesRead);
            } catch (IOException ex) {
                // A write failure is classified as 1 with no storage, 2 with under 128 KiB free,
                // and 3 otherwise; finishDownload uses the same mapping.
                if (!DownloadUtils.isStorageAvailable(task.path)) {
                    throw new DownloadErrorException(1,
                            "external media not mounted while writing destination file");
                } else if (DownloadUtils.getAvailableSpace(task.path) < 131072) {
                    throw new DownloadErrorException(2,
                            "insufficient space while writing destination file", ex);
                } else {
                    throw new DownloadErrorException(3,
                            "while writing destination file: " + ex.toString(), ex);
                }
            }

            long now = System.currentTimeMillis();
            boolean shouldUpdate = false;
            ContentValues values = new ContentValues();

            // Byte progress is persisted only when more than 4096 new bytes arrived and at least a
            // second passed since the last save.
            if (state.totalBytes - state.lastSavedBytes > 4096 &&
                    now - state.lastUpdateTime >= 1000) {
                shouldUpdate = true;
                values.put("currentclipbytes", task.currentClipBytes);
                state.lastSavedBytes = state.totalBytes;
                state.lastUpdateTime = now;
            }

            // Speed is bytes since the last sample over whole elapsed seconds, averaged with the
            // previous value. For example, 3,000,000 bytes over 2.5 s divides by 2 for 1,500,000,
            // and a previous speed of 1,000,000 gives 1,250,000. The 1000 ms guard keeps the
            // divisor at least 1.
            if (now - state.startTime >= 1000) {
                int speed = (int) ((state.totalBytes - state.lastSpeedBytes) / ((now - state.startTime) / 1000));
                if (speed < 0) {
                    speed = 0;
                }
                state.speed = (state.speed + speed) / 2;
                shouldUpdate = true;
                values.put("speed", state.speed);
                state.lastSpeedBytes = state.totalBytes;
                state.startTime = now;
            }

            if (shouldUpdate) {
                callback.update(task, values);
            }

            // May throw between chunks, stopping the copy with that exception's code.
            task.notifyUpdate();
        } while (!closeConnection);
        finishDownload(state);
    }

    /**
     * Closes the writer, then promotes the .dm file only when its length equals currentClipSize or
     * that size is unknown. Any other length throws a code from errorCodeFor, so run() retries. It
     * is also called with no writer when the .dm was already complete.
     */
    private void finishDownload(DownloadState state)
            throws DownloadErrorException {
        try {
            if (state.output != null) {
                state.output.flush();
                state.output.close();
                state.output = null;
            }
        } catch (IOException ex) {
            if (!DownloadUtils.isStorageAvailable(task.path)) {
                throw new DownloadErrorException(1,
                        "external media not mounted while writing destination file");
            } else if (DownloadUtils.getAvailableSpace(task.path) < 131072) {
                throw new DownloadErrorException(2,
                        "insufficient space while writing destination file", ex);
            } else {
                throw new DownloadErrorException(3,
                        "while writing destination file: " + ex.toString(), ex);
            }
        }
        File tempFile = FileUtils.getFile(state.tempPath);
        if ((task.currentClipSize < 0 || tempFile.length() == task.currentClipSize)) {
            File file = FileUtils.getFile(state.finalPath);
            // Any file already at the final name is deleted first, so the rename replaces it.
            if (file.exists()) {
                file.delete();
            }
            if (!tempFile.renameTo(file)) {
                if (!DownloadUtils.isStorageAvailable(task.path)) {
                    throw new DownloadErrorException(1,
                            "external media not mounted while writing destination file");
                }
                throw new DownloadErrorException(3, "Rename error");
            }
            return;
        }
        task.notifyUpdate();
        throw new DownloadErrorException(errorCodeFor(state), "closed socket before end of file");
    }

    /**
     * A return of -1 at end of stream is passed through; a read failure becomes a retry code from
     * errorCodeFor.
     */
    private int readChunk(DownloadState state, byte[] data, InputStream entityStream, int readSize)
            throws DownloadErrorException {
        try {
            return entityStream.read(data, 0, readSize);
        } catch (IOException ex) {
            task.notifyUpdate();
            throw new DownloadErrorException(errorCodeFor(state), "while reading response: " + ex.toString(), ex);
        }
    }

    /**
     * A failure to open the entity stream is mapped through errorCodeFor like a read failure.
     */
    private InputStream openStream(DownloadState state, HttpResponse response)
            throws DownloadErrorException {
        try {
            return response.getEntity().getContent();
        } catch (IOException ex) {
            task.notifyUpdate();
            throw new DownloadErrorException(errorCodeFor(state), "while getting entity: " + ex.toString(), ex);
        }
    }

    private HttpResponse executeRequest(DownloadState state, HttpClient httpClient, HttpGet request)
            throws DownloadErrorException {
        HttpResponse response;
        try {
            // Backup server hosts are tried only when no redirect was followed yet. An
            // IllegalArgumentException gives 4; I/O failures are mapped through errorCodeFor.
            if (state.redirectCount == 0) {
                response = MediaUrlUtils.executeWithBackup(httpClient,
                        MediaUrlUtils.fetchServerHosts(task.baseUrl), request);
            } else {
                response = httpClient.execute(request);
            }
        } catch (IllegalArgumentException ex) {
            throw new DownloadErrorException(4, "while trying to execute request 1: " + ex.toString(), ex);
        } catch (IOException ex) {
            task.notifyUpdate();
            throw new DownloadErrorException(errorCodeFor(state), "while trying to execute request 2: "
                    + ex.toString(), ex);
        }
        return response;
    }

    /**
     * Maps an I/O failure to a code. With no active network it gives 11 for connectionType 0 and
     * 10 otherwise. With a network, the first four failures give 102 and the fifth gives 105,
     * raising state.retryCount so the next attempt reparses; later ones give 4 until a successful
     * read clears errorCount.
     */
    private int errorCodeFor(DownloadState state) {
        int errorCode = 4;

        if (DownloadUtils.getActiveNetworkType(context) == null) {
            if (task.connectionType == 0) {
                errorCode = 11;
            } else {
                errorCode = 10;
            }
        } else if (state.errorCount < 5) {
            if (state.errorCount == 4) {
                state.errorCount++;
                state.retryCount++;
                errorCode = 105;
            } else {
                state.errorCount++;
                errorCode = 102;
            }
        }
        return errorCode;
    }

    /**
     * Trims, lower-cases and drops parameters after ';', so " Video/MP4; codecs=x" becomes
     * "video/mp4". Null input returns null, and any type containing "htm" throws.
     */
    public static String parseMimeType(String mimeType) throws Exception {
        String cleanedUpType = null;
        try {
            cleanedUpType = mimeType.trim().toLowerCase(Locale.ENGLISH);
            final int semicolonIndex = cleanedUpType.indexOf(';');
            if (semicolonIndex != -1) {
                cleanedUpType = cleanedUpType.substring(0, semicolonIndex);
            }
            if (cleanedUpType.contains("htm")) {
                throw new Exception("invalid mime type:" + cleanedUpType);
            }
        } catch (NullPointerException ex) {
            return null;
        }
        return cleanedUpType;
    }

    /**
     * The extension comes from DownloadUtils.getFileName, then task.ext, then the URL, then
     * ".flv", and the first source updates task.ext. Multi-clip files use the 1-based clip number
     * padded to the clip count's digits inside task.path, so clip 7 of 120 is "007". A single clip
     * gets a unique file path that becomes task.path, with the bracketed language inserted before
     * the extension when set.
     */
    private String buildClipName(DownloadState state) {
        String pathFileName;
        String extension = DownloadUtils.getFileName(state.url, state.contentDisposition, state.contentLocation, state.mimeType);

        // prefer the extension derived from the response
        if (!TextUtils.isEmpty(extension)) {
            task.ext = extension;
        } else {
            extension = task.ext;
            if (TextUtils.isEmpty(extension)) {
                extension = DownloadUtils.getUrlExtension(state.url);
                if (TextUtils.isEmpty(extension)) {
                    extension = ".flv";
                }
            }
        }
        if (task.clipUrls.length > 1) {
            String clip = String.valueOf(task.currentClip + 1);
            if (task.clipUrls.length > 9 && clip.length() < 2) {
                clip = "0" + clip;
            }
            if (task.clipUrls.length > 99 && clip.length() < 3) {
                clip = "0" + clip;
            }
            pathFileName = task.path + File.separator + clip + extension;
        } else {
            String path = DownloadUtils.getUniqueFilePath(task.path, extension);
            Logger.debug("Marlo", "file path:" + path);
            if(path != null && extension != null) {
                try {
                    if (task.language != null) {
                        int pos = path.lastIndexOf(extension);
                        if(pos > 0) {
                            path = path.substring(0, pos)
                                    + "[" + LocaleNames.getLanguageName(context.getResources(), task.language)
                                    + "]" + extension;
                        }
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
            task.path = path;
            ContentValues updateValues = new ContentValues();
            updateValues.put("path", task.path);
            callback.update(task, updateValues);
            pathFileName = task.path;
        }
        return pathFileName;
    }

    /**
     * As the WriteListener given to BufferedFileWriter, adds each reported count to
     * task.currentClipBytes, which saveStream persists.
     */
    @Override
    public final void onBytesWritten(int bytes) {
        task.currentClipBytes += bytes;
    }

    /**
     * Names the clip as buildClipName does but always with .flv. It then runs RtmpDump with the
     * arguments from state.url plus "-o" and the .dm path. Result 0 leaves the loop and renames
     * the file, 4 reruns with args.args, and 2 reruns with a rebuilt list. 3 maps through
     * errorCodeFor, 1 derives a code from network and storage, and anything else or a thrown
     * exception gives 6.
     */
    private void downloadRtmp(DownloadState state) throws DownloadErrorException {
        if (!task.hasFlag(8)) {
            String pathFileName;
            if (task.clipUrls.length > 1) {
                String clip = String.valueOf(task.currentClip + 1);
                if (task.clipUrls.length > 9 && clip.length() < 2) {
                    clip = "0" + clip;
                }
                if (task.clipUrls.length > 99 && clip.length() < 3) {
                    clip = "0" + clip;
                }
                pathFileName = task.path + File.separator + clip + ".flv";
            } else {
                task.path = DownloadUtils.getUniqueFilePath(task.path, ".flv");
                ContentValues updateValues = new ContentValues();
                updateValues.put("path", task.path);
                callback.update(task, updateValues);
                pathFileName = task.path;
            }
            task.currentClipFile = pathFileName;
            task.currentClipBytes = 0;
            task.setFlag(8);
            ContentValues values = new ContentValues();
            if (task.currentClip == 0) {
                values.put("firstclip", task.currentClipFile);
            }
            values.put("currentclipfile", task.currentClipFile);
            values.put("currentclipbytes", task.currentClipBytes);
            values.put("flags", task.flags);
            callback.update(task, values);
        }
        state.tempPath = task.currentClipFile + ".dm";
        state.finalPath = task.currentClipFile;
        RtmpArgs args = new RtmpArgs();
        try {
            // Here state.url holds a JSON array of arguments, not a URL; invalid JSON gives 12.
            JSONArray argsArray = new JSONArray(state.url);
            for (int i = 0; i < argsArray.length(); i++) {
                args.add(argsArray.getString(i));
            }
        } catch (JSONException e2) {
            throw new DownloadErrorException(12, "rtmp url invalid");
        }
        args.add("-o");
        args.add(state.tempPath);
        RtmpDump rtmpdump = new RtmpDump();
        List<String> argValues = args.build();
        while (true) {
            task.notifyUpdate();
            int r;
            try {
                r = rtmpdump.exec(argValues, this);
            } catch (Exception e) {
                throw new DownloadErrorException(6, "rtmpDump.exec");
            }
            task.notifyUpdate();
            if (r == 0) {
                break;
            }
            if (r == 4) {
                argValues = args.args;
                continue;
            }
            if (r == 2) {
                argValues = args.build();
                continue;
            }
            if (r == 3) {
                int errorCode = errorCodeFor(state);
                throw new DownloadErrorException(errorCode, "rtmp : RD_NO_CONNECT");
            }
            if (r != 1) {
                throw new DownloadErrorException(6, "rtmp r=" + r);
            }
            // rtmpdump failed: derive the status from network and storage state
            int errorCode;
            if (DownloadUtils.getActiveNetworkType(context) == null) {
                errorCode = task.connectionType == 0 ? 11 : 10;
            } else if (!DownloadUtils.isStorageAvailable(task.path)) {
                errorCode = 1;
            } else if (DownloadUtils.getAvailableSpace(task.path) < 131072) {
                errorCode = 2;
            } else if (state.errorCount < 5) {
                state.errorCount++;
                errorCode = 102;
            } else {
                errorCode = 4;
            }
            throw new DownloadErrorException(errorCode, "rtmp : RD_FAILED");
        }
        File tempFile = FileUtils.getFile(state.tempPath);
        File destFile = FileUtils.getFile(state.finalPath);
        if (destFile.exists()) {
            destFile.delete();
        }
        if (!tempFile.renameTo(destFile)) {
            if (!DownloadUtils.isStorageAvailable(task.path)) {
                throw new DownloadErrorException(1,
                        "rtmp external media not mounted while writing destination file");
            }
            throw new DownloadErrorException(3, "rtmp Rename error");
        }
    }

    /**
     * Stores RtmpDump's code on the task without persisting it.
     */
    @Override
    public final void setStatusCode(int code) {
        task.statusCode = code;
    }

    /**
     * The reported progress is multiplied by 1024 and stored and persisted as the clip's byte
     * count on every call; 2048.5 gives 2097664.
     */
    @Override
    public final void setProgress(float progress) {
        task.currentClipBytes = (long) (progress * 1024.0f);
        ContentValues values = new ContentValues();
        values.put("currentclipbytes", task.currentClipBytes);
        callback.update(task, values);
    }
}
