/*
 * Downloads a video made of one or more clip URLs on its own background thread, fetching each clip
 * through ranged HTTP requests into a ".dm" temp file that is renamed once the clip's full size is
 * on disk. run loops over downloadClip, which checks the network, re-parses clips when needed,
 * resumes from the temp file, sends the request and streams the body through writeStream and
 * finishFile. Each attempt ends in a status code that run turns into a timed retry, a re-parse or
 * a final report through reportStatus. Progress is shared through the DownloadInfo fields and a
 * TaskState that outlives single attempts, and it is persisted through DownloadCallback.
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

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import com.rallero.video.file.FileUtils;
import com.rallero.video.download.DownloadUtils.DownloadErrorException;
import com.rallero.video.download.DownloadUtils.DownloadException;

public final class DownloadThread2 implements BufferedFileWriter.WriteListener, Runnable {
    protected Context context;
    DownloadInfo info;
    DownloadCallback store;
    ClipHelper notifier;
    protected Thread worker;

    /**
     * Constructing the object starts the download at once; every field is assigned before
     * worker.start(), so run sees them all.
     */
    public DownloadThread2(Context ctx, DownloadInfo info, DownloadCallback store) {
        context = ctx;
        this.info = info;
        this.store = store;
        this.notifier = new ClipHelper(context, this.info, this.store);
        worker = new Thread(this);
        worker.start();
    }

    @Override
    public final void run() {
        // One TaskState serves the whole run, so counters such as redirectCount, notFoundCount and
        // errorCount carry over from one downloadClip call to the next.
        TaskState state = new TaskState();
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running with the screen off until the finally block
        // releases it.
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DmDownloadThreadXL");
        wakeLock.acquire();

        state.url = null;
        // Zero means the next attempt may start now; any other value is the wall-clock time at
        // which the retry is due.
        long retryTime = 0L;

        // The lock is released and running cleared however the loop ends, even on an unchecked
        // exception.
        try {
            for (; ; ) {
                // wait until the scheduled retry time has passed
                if (retryTime > 0L) {
                    // Waiting in 50 ms steps lets the checkPaused call below run during a retry
                    // delay, so a pause is noticed within about 50 ms; an interrupt only ends the
                    // sleep early.
                    try {
                        Thread.sleep(50L);
                    } catch (InterruptedException e) {
                    }
                    if (retryTime <= System.currentTimeMillis()) {
                        retryTime = 0L;
                    }
                }
                if (retryTime == 0L) {
                    int msgStatus = downloadClip(state);
                    if (msgStatus == 102) {// transient error, retry after 2 seconds
                        // Both counters restart, so the next attempt again gets the full redirect
                        // allowance and one re-parse on a 404 or 403.
                        state.redirectCount = 0;
                        state.notFoundCount = 0;
                        retryTime = (System.currentTimeMillis() + 2 * 1000);
                    } else if (msgStatus == 104) {// redirected, retry after 100 ms
                        // redirectCount is kept, so the limit of seven redirects applies across
                        // the whole chain; state.url already holds the resolved target.
                        state.notFoundCount = 0;
                        retryTime = (System.currentTimeMillis() + 100L);
                    } else if (msgStatus == 105) {// parse the clip urls again
                        // notFoundCount stays at 1, which makes the next downloadClip re-parse the
                        // clips and makes a second 404 or 403 fail with code 5.
                        state.redirectCount = 0;
                        state.url = null;
                    } else {
                        // This branch also takes 0, which downloadClip returns for a completed
                        // attempt; clearing state.url makes the next attempt take its URL from
                        // clipUrls.
                        state.redirectCount = 0;
                        state.notFoundCount = 0;
                        if (!reportStatus(msgStatus, state)) {
                            break;
                        }
                        state.url = null;
                    }
                }
                try {
                    // A DownloadErrorException from checkPaused is reported through reportStatus
                    // and always ends the loop, whatever reportStatus returns.
                    info.checkPaused();
                } catch (DownloadErrorException e) {
                    reportStatus(e.errorCode, state);
                    break;
                }
            }
        } finally {
            if (wakeLock != null) {
                wakeLock.release();
            }
            info.running = false;
        }
    }

    /**
     * Reads the body in 128 KiB chunks until read returns -1, then hands over to finishFile; each
     * read that succeeds resets errorCount, so errorCode allows five consecutive failures before
     * it gives up.
     */
    private void writeStream(TaskState state, InputStream entityStream) throws DownloadErrorException {
        byte[] data = new byte[131072];

        for (; ; ) {
            int bytesRead = readChunk(state, data, entityStream);
            if (bytesRead == -1) { // end of response
                finishFile(state);
                return;
            }
            state.bytesWritten += bytesRead;
            state.errorCount = 0;

            try {
                state.writer.write(data, bytesRead);
            } catch (IOException e) {
                // A failed write is classified: storage gone gives 1, less than 131072 bytes free
                // gives 2, and anything else gives 3.
                if (!DownloadUtils.isStorageAvailable(info.savePath)) {
                    throw new DownloadErrorException(1,
                                                     "external media not mounted while writing destination file");
                }
                if (DownloadUtils.getAvailableSpace(info.savePath) < 131072L) {
                    throw new DownloadErrorException(2,
                                                     "insufficient space while writing destination file", e);
                }
                throw new DownloadErrorException(3,
                                                 "while writing destination file: " + e.toString(), e);
            }
            long now = System.currentTimeMillis();
            boolean notified = false;
            ContentValues values = new ContentValues();
            // 1. update written bytes
            if (state.bytesWritten - state.lastNotifyBytes > 4096
                    && now - state.lastNotifyTime >= 1000L) {
                values.put("currentclipbytes",
                           Long.valueOf(info.currentClipBytes));
                state.lastNotifyBytes = state.bytesWritten;
                state.lastNotifyTime = now;
                notified = true;
            }
            // 2. update speed
            if (now - state.speedStartTime >= 1000L) {
                // The division uses whole seconds: 300,000 bytes over 1,500 ms gives 300,000 / 1 =
                // 300,000 bytes per second.
                int speed = (int) ((state.bytesWritten - state.lastSpeedBytes) /
                        ((now - state.speedStartTime) / 1000L));
                if (speed < 0) {
                    speed = 0;
                }
                // Averaging with the previous value smooths the speed: a previous 200,000 and a
                // new 300,000 give 250,000.
                state.speed = (speed + state.speed) / 2;
                values.put("speed", Integer.valueOf(state.speed));
                state.lastSpeedBytes = state.bytesWritten;
                state.speedStartTime = now;
                notified = true;
            }
            if (notified) {
                store.updateValues(info, values);
            }
            // Checking after every chunk lets a pause stop the transfer mid-body; its exception
            // goes up through downloadClip.
            info.checkPaused();
        }
    }

    /**
     * Closes the writer, checks the temp file against the known clip size and renames it to the
     * final path.
     */
    private void finishFile(TaskState state) throws DownloadErrorException {
        try {
            if (state.writer != null) {
                state.writer.flush();
                state.writer.close();
                // Clearing the writer keeps the finally block in downloadClip from flushing and
                // closing it a second time.
                state.writer = null;
            }
        } catch (IOException e) {
            if (!DownloadUtils.isStorageAvailable(info.savePath)) {
                throw new DownloadErrorException(1,
                                                 "external media not mounted while writing destination file");
            }
            if (DownloadUtils.getAvailableSpace(info.savePath) < 131072L) {
                throw new DownloadErrorException(2,
                                                 "insufficient space while writing destination file", e);
            }
            throw new DownloadErrorException(3,
                                             "while writing destination file: " + e.toString(), e);
        }

        File f = FileUtils.getFile(state.tempPath);
        // A ranged response that ends before the clip does lands here. checkPaused runs first so a
        // pause takes precedence; with the network up and fewer than five failures counted,
        // errorCode gives 102, and the retry resumes from the temp file's length.
        if ((info.currentClipSize >= 0L) && (f.length() != info.currentClipSize)) {
            info.checkPaused();
            throw new DownloadErrorException(errorCode(state),
                                             "closed socket before end of file");
        }

        File finalFile = FileUtils.getFile(state.finalPath);
        if (finalFile.exists()) {
            // An existing file at the final path is replaced by the completed clip.
            finalFile.delete();
        }
        // A failed rename gives 1 when storage is gone and 3 otherwise.
        if (!f.renameTo(finalFile)) {
            if (!DownloadUtils.isStorageAvailable(info.savePath)) {
                throw new DownloadErrorException(1,
                                                 "external media not mounted while writing destination file");
            }
            throw new DownloadErrorException(3, "Rename error");
        }
    }

    /**
     * Returns the byte count of a read, or -1 at the end of the body; on an IOException a pause
     * takes precedence, and otherwise errorCode decides between retrying and failing.
     */
    private int readChunk(TaskState state, byte[] data, InputStream entityStream)
            throws DownloadErrorException {
        try {
            int bytesRead = entityStream.read(data);
            return bytesRead;
        } catch (IOException e) {
            info.checkPaused();
            throw new DownloadErrorException(errorCode(state),
                                             "while reading response: " + e.toString(), e);
        }
    }

    /**
     * Fetches the response body stream, with the same error handling as readChunk.
     */
    private InputStream openStream(TaskState state, HttpResponse response)
            throws DownloadErrorException {
        InputStream entityStream;
        try {
            entityStream = response.getEntity().getContent();
        } catch (IOException e) {
            info.checkPaused();
            throw new DownloadErrorException(errorCode(state),
                                             "while getting entity: " + e.toString(), e);
        }
        return entityStream;
    }

    /**
     * Runs one download attempt for the current clip and returns 0 when nothing was thrown (clip
     * done, clip already complete on disk, or no clips left) or else the code of the
     * DownloadErrorException that stopped it.
     */
    private int downloadClip(TaskState state) {
        DefaultHttpClient client;
        InputStream entityStream;
        HttpGet request = null;
        HttpResponse response;

        // reset clears only the per-attempt fields; startOffset is recovered from the temp file in
        // step 4.
        state.reset();
        state.totalLength = info.currentClipSize;
        client = DownloadUtils.getHttpClient();

        // Because the handler declines every redirect, the client returns 3xx responses as they
        // are, and the status checks below count and resolve them.
        client.setRedirectHandler(new NoRedirectHandler(this));
        // step1. Check Network
        try {
            state.networkState = info.checkNetworkState();
            if (state.networkState < 0) {
                int code;
                // A network state of -2 gives code 11; any other negative state gives 10.
                if (state.networkState == -2)
                    code = 11;
                else
                    code = 10;
                throw new DownloadErrorException(code, "network not work!");
            }
            // a connected wifi must also be usable
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork != null) {
                boolean usable = NetworkHelper.isUsable();
                Log.e("DmDebug", "usable:" + usable);
                if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI && !usable) {
                    throw new DownloadErrorException(10, "network not work!");
                }
            }
            // step2. parse the clips again when needed
            boolean done = false;
            // Clips are re-parsed unless flag 4 is set, and always after a 404 or 403; when
            // currentClip is past the last URL, no clip is left and the attempt returns 0.
            if (!info.hasFlag(4)
                    || state.notFoundCount != 0) {
                notifier.parseClips();
                if (info.currentClip >= info.clipUrls.length) {
                    done = true;
                }
            }
            // The URL is taken from the list only when none is held, so a redirect target kept
            // after a 104 is requested as it is.
            if (!done && (state.url == null)) {
                state.url = info.clipUrls[info.currentClip];
            }
            if (done) {
                return 0;
            }
            // step3. multiple clips are saved into their own directory
            if (!info.hasFlag(2)) {
                ContentValues mergeValues = new ContentValues();
                // A single clip is saved directly and marked with mergestatus 2. Several clips get
                // a fresh unique directory holding a ".notmerge" marker, and a failure to create
                // that marker is ignored; flag 2 makes this setup run once per download.
                if (info.clipUrls.length == 1) {
                    mergeValues.put("mergestatus", Integer.valueOf(2));
                } else {
                    final String savePath = DownloadUtils
                            .makeUniquePath(info.savePath);
                    File tempSaveDir = FileUtils.getFile(savePath);
                    if (!tempSaveDir.mkdirs()) {
                        if (!DownloadUtils.isStorageAvailable(info.savePath)) {
                            throw new DownloadErrorException(
                                    1,
                                    "external media not mounted while makedirs");
                        }
                        throw new DownloadErrorException(
                                3,
                                "makedirs error");
                    }
                    info.savePath = savePath;
                    File notMergeFile = FileUtils.getChildFile(savePath, ".notmerge");
                    try {
                        notMergeFile.createNewFile();
                    } catch (Exception e) {
                    }
                    mergeValues.put("path", savePath);
                }
                info.setFlag(2);
                mergeValues.put("flags", Long.valueOf(info.flags));
                store.updateValues(info, mergeValues);
            }
            // step4. resume from a partial .dm file
            boolean finished = false;
            // Resume rules: a temp file shorter than the recorded bytes is deleted and the clip
            // starts again at 0; a longer one is cut back to the recorded bytes, so 1,200,000 on
            // disk against 1,000,000 recorded resumes at 1,000,000; an equal one that reaches the
            // known size only needs finishFile's rename.
            if (!TextUtils.isEmpty(info.currentClipPath)) {
                File f = FileUtils.getFile(info.currentClipPath + ".dm");
                if (f.exists()) {
                    state.startOffset = f.length();
                    if (state.startOffset < info.currentClipBytes) {
                        f.delete();
                        state.startOffset = 0L;
                    } else if (state.startOffset > info.currentClipBytes) {
                        state.startOffset = info.currentClipBytes;
                    } else if (info.currentClipSize >= 0L
                            && state.startOffset >= info.currentClipSize) {
                        finished = true;
                        info.currentClipBytes = info.currentClipSize;
                        state.tempPath = info.currentClipPath + ".dm";
                        state.finalPath = info.currentClipPath;
                        finishFile(state);
                    }
                }
            }
            if (finished) {
                return 0;
            }
            // step5. request
            request = new HttpGet(state.url);
            // Without a stored user agent, a fixed desktop browser string is sent.
            if (TextUtils.isEmpty(info.userAgent)) {
                request.setHeader("User-Agent",
                        "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/47.0.2526.73 Safari/537.36");
            } else {
                request.setHeader("User-Agent", info.userAgent);
            }
            request.setHeader("Connection", "keep-alive");

            response = executeRequest(state, client, request);
            int statusCode = response.getStatusLine().getStatusCode();
            // redirects are followed by the retry loop
            if (statusCode == HttpStatus.SC_MOVED_PERMANENTLY
                    || statusCode == HttpStatus.SC_MOVED_TEMPORARILY
                    || statusCode == HttpStatus.SC_SEE_OTHER
                    || statusCode == HttpStatus.SC_TEMPORARY_REDIRECT) {
                // A relative Location is resolved against the current URL. Up to seven redirects
                // end in code 104 with the new URL kept; an eighth redirect, or a redirect without
                // Location, fails with 5.
                Header header = response.getFirstHeader("Location");
                state.redirectCount++;
                if (header != null && state.redirectCount <= 7) {
                    String newUrl = null;
                    try {
                        newUrl = new URI(state.url).resolve(new URI(header.getValue())).toString();
                    } catch (URISyntaxException e) {
                        throw new DownloadErrorException(
                                4,
                                "Couldn't resolve redirect URI");
                    }
                    state.url = newUrl;
                    throw new DownloadErrorException(
                            104, "redirect retry");
                }
                throw new DownloadErrorException(5,
                        "http response status :" + statusCode);
            } else if ((statusCode == HttpStatus.SC_NOT_FOUND)
                    || (statusCode == HttpStatus.SC_FORBIDDEN)) {
                // The first 404 or 403 gives 105 so that the clip URLs are parsed again; a second
                // one fails with 5.
                if (state.notFoundCount > 0) {
                    throw new DownloadErrorException(5,
                            "http response status :" + statusCode);
                }
                state.notFoundCount++;
                throw new DownloadErrorException(105,
                        "parse again");
            } else if ((statusCode != HttpStatus.SC_OK)
                    && (statusCode != HttpStatus.SC_PARTIAL_CONTENT)) {
                throw new DownloadErrorException(5,
                        "http response status :" + statusCode);
            }
            entityStream = openStream(state, response);
            // step6. read the sizes, e.g. "bytes startOffset-endOffset/totalLength"
            Header range = response.getFirstHeader("Content-Range");
            if (range == null) {
                throw new DownloadErrorException(5,
                        "miss content range");
            }
            String[] pieces = range.getValue().split("/");
            if (pieces.length > 1) {
                // "*" is an unknown total, which the ranged pieces cannot be finished against.
                if ("*".equals(pieces[1])) {
                    throw new DownloadErrorException(5, "unknown content length");
                }
                state.totalLength = Long.parseLong(pieces[1]);
            }

            Header header = response.getFirstHeader("Content-Length");
            if (header == null) {
                throw new DownloadErrorException(5,
                        "miss content length");
            }
            // contentLength is the size of this response alone, which reportStatus compares with
            // clipLength.
            state.contentLength = Long.parseLong(header.getValue());
            // Flag 8 marks the clip's file as set up. The first response picks the extension from
            // the server MIME type, then the stored extension, then the URL, and falls back to
            // ".flv".
            if (!info.hasFlag(8)) {
                String contentEncoding = null;
                if (state.contentType == null) {
                    header = response
                            .getFirstHeader("Content-Type");
                    if (header != null) {
                        state.contentType = DownloadThread
                                .parseMimeType(header.getValue());
                    }
                }
                header = response
                        .getFirstHeader("Transfer-Encoding");
                if (header != null) {
                    contentEncoding = header.getValue();
                }
                // Any Transfer-Encoding header is rejected, since completion is judged from
                // Content-Length and Content-Range.
                if (contentEncoding != null) {
                    throw new DownloadErrorException(
                            5, "no support "
                            + contentEncoding);
                }
                // first response of the clip: set up its file
                String serverExtension = DownloadUtils.getExtensionFromMimeType(state.contentType);
                String savePath;
                String ext;
                if (!TextUtils.isEmpty(serverExtension)) {
                    ext = serverExtension;
                    info.extension = serverExtension;
                } else if (!TextUtils.isEmpty(info.extension)) {
                    ext = info.extension;
                } else {
                    String assumeExt = DownloadUtils.getUrlExtension(state.url);
                    if (TextUtils.isEmpty(assumeExt)) {
                        assumeExt = ".flv";
                    }
                    ext = assumeExt;
                }
                // Clip files are numbered from 1 and zero-padded to the width of the count: with
                // 12 clips, clip index 2 becomes "03"; with 150 clips, index 4 becomes "005".
                if (info.clipUrls.length > 1) {
                    String baseName = String.valueOf(info.currentClip + 1);
                    if (info.clipUrls.length > 9 && baseName.length() < 2) {
                        baseName = '0' + baseName;
                    }
                    if (info.clipUrls.length > 99 && baseName.length() < 3) {
                        baseName = '0' + baseName;
                    }
                    savePath = new StringBuilder(info.savePath).append(File.separator)
                            .append(baseName).append(ext).toString();
                } else {
                    // A single clip gets a unique file path with the extension, and that path is
                    // persisted at once.
                    info.savePath = DownloadUtils.getUniqueFilePath(info.savePath, ext);
                    ContentValues values = new ContentValues();
                    values.put("path", info.savePath);
                    store.updateValues(info, values);
                    savePath = info.savePath;
                }

                info.currentClipPath = savePath;
                // The clip's size comes from the Content-Range total, and its byte count starts
                // again from 0.
                info.currentClipSize = state.totalLength;
                info.currentClipBytes = 0L;
                info.setFlag(8);
                ContentValues values = new ContentValues();
                if (info.currentClip == 0) {
                    values.put("firstclip",
                            info.currentClipPath);
                }
                values.put("currentclipfile",
                        info.currentClipPath);
                values.put("currentclipsize",
                        Long.valueOf(info.currentClipSize));
                values.put("currentclipbytes",
                        Long.valueOf(info.currentClipBytes));
                values.put("ext", info.extension);
                if (!info.hasFlag(1)) {
                    // Estimates the total by assuming that every remaining clip matches this one:
                    // 0 bytes done, a 10,000,000-byte clip and 3 clips from index 0 give
                    // 30,000,000.
                    values.put(
                            "totalbytes",
                            Long.valueOf(info.clipBytes
                                    + state.totalLength
                                    * (info.clipUrls.length - info.currentClip)));
                }
                values.put("flags", Long.valueOf(info.flags));
                store.updateValues(info, values);
            } else if (info.currentClipBytes != state.startOffset) {
                // On later responses for the same clip, the recorded byte count is aligned with
                // the offset that was actually requested.
                ContentValues values = new ContentValues();
                info.currentClipBytes = state.startOffset;
                values.put("currentclipbytes", Long.valueOf(info.currentClipBytes));
                store.updateValues(info, values);
            }
            try {// step7. check space
                // The conditional covers the subtraction too: a total of 2,000,000 at offset
                // 500,000 checks for 1,500,000 bytes, and an unknown total checks for 0.
                DownloadUtils.checkSpace(state.totalLength < 0L ? 0L : state.totalLength
                        - state.startOffset, info.savePath);
            } catch (DownloadException e) {
                throw new DownloadErrorException(e.errorCode, e.message);
            }
            // step8. open destination file
            state.tempPath = info.currentClipPath + ".dm";
            state.finalPath = info.currentClipPath;
            File dmFile = FileUtils.getFile(state.tempPath);
            // A missing temp file is created; an existing one is recreated empty when not
            // resuming, so no stale bytes stay in front of the new data.
            if (!dmFile.exists()) {
                try {
                    dmFile.createNewFile();
                } catch (IOException e) {
                    throw new DownloadErrorException(
                            3,
                            "create new file error");
                }
            } else if (state.startOffset == 0L) {// no resume, start a new file
                dmFile.delete();
                try {
                    dmFile.createNewFile();
                } catch (IOException e) {
                    throw new DownloadErrorException(
                            3,
                            "create new file error");
                }
            }
            try {
                // The writer starts at startOffset and reports each stored length back through
                // onBytesWritten.
                state.writer = new BufferedFileWriter(dmFile, state.startOffset, this);
            } catch (FileNotFoundException e) {
                throw new DownloadErrorException(3,
                        "create new file error");
            } catch (IOException e) {
                throw new DownloadErrorException(3,
                        "seek file error");
            }
            writeStream(state, entityStream);
        } catch (DownloadErrorException e) {
            // The finally block still runs, so the connection and the file are released on every
            // exit path.
            return e.errorCode;
        } finally {
            if (request != null) {
                // Aborting frees the connection even when the body was not fully read.
                request.abort();// release socket
            }
            try {
                // Closes a writer that an exception left open; errors from the close are ignored.
                if (state.writer != null) {
                    state.writer.flush();
                    state.writer.close();
                }
                state.writer = null;
            } catch (IOException ex) {
            }
        }
        return 0;
    }

    /**
     * Signs and ranges the request, then executes it; an invalid request gives 4, and an I/O
     * failure goes through checkPaused and errorCode.
     */
    private HttpResponse executeRequest(TaskState state, HttpClient client, HttpGet request)
            throws DownloadErrorException {
        HttpResponse response;
        try {
            // Only the first request of an attempt is signed. After a redirect, the request goes
            // out to the already resolved URL, with the same Range header.
            if (state.redirectCount == 0) {
                // The stream info is fetched once per run, because reset does not clear it; URLs
                // with that particular prefix get an open-ended range.
                if (state.urlSigner == null) {
                    state.urlSigner = MediaUrlUtils.fetchStreamInfo(state.url, info.referer);
                    if (state.url.startsWith("http://mp4.cl")) {
                        state.skipRange = true;
                    }
                }
                // The rebuilt URL covers the same byte window as the Range header below.
                state.url = MediaUrlUtils.buildUrl(state.urlSigner,
                        state.startOffset, state.startOffset + (long) state.clipLength);
                try {
                    request.setURI(new URI(state.url));
                } catch (URISyntaxException ex) {
                    // keep the previous URI
                }
            }
            if (state.skipRange) {
                // From offset 1,000,000 this sends "bytes=1000000-", asking for everything that is
                // left.
                request.setHeader("Range", "bytes=" + state.startOffset + "-");
            } else {
                // Range ends are inclusive, so offset 1,000,000 asks for "bytes=1000000-1500000",
                // which is up to 500,001 bytes.
                request.setHeader("Range",
                        "bytes=" + state.startOffset + "-" + (state.startOffset + (long) state.clipLength));
            }
            response = client.execute(request);
        } catch (IllegalArgumentException ex) {
            throw new DownloadErrorException(4,
                    "while trying to execute request: " + ex.toString(), ex);
        } catch (IOException ex) {
            info.checkPaused();
            throw new DownloadErrorException(errorCode(state),
                                             "while trying to execute request: " + ex.toString(), ex);
        }
        return response;
    }

    // error code for a failed transfer: network errors, a retry or a final failure
    private int errorCode(TaskState state) {
        boolean networkUp;
        int code;
        // With no active network the code is 11 when wifiOnly is 0, and 10 otherwise. With a
        // network up, the first five consecutive failures give 102 and the next gives 4;
        // writeStream resets the count after each successful read.
        if (DownloadUtils.getActiveNetworkType(this.context) == null) {
            networkUp = false;
        } else {
            networkUp = true;
        }
        if (!networkUp) {
            if (info.wifiOnly == 0) {
                code = 11;
            } else {
                code = 10;
            }
        } else if (state.errorCount < 5) {
            code = 102;
            state.errorCount++;
        } else {
            code = 4;
        }
        return code;
    }

    // returns true when the download goes on with the next request
    private boolean reportStatus(int status, TaskState state) {
        // Codes 103 and 20, or control 2, record status 20 with no values and stop the loop.
        boolean keepRunning = false;
        if ((status == 103)
                || (status == 20)
                || info.control == 2) {
            info.status = 20;
            store.updateStatus(info, info.status, null);
        } else {
            ContentValues values = new ContentValues();
            if (status == 0) {
                // the clip is complete when no range was applied or the range exceeded the content
                boolean success = state.skipRange || state.clipLength > state.contentLength;
                if (success) {
                    // Moving on to the next clip adds its bytes to clipBytes and clears flag 8, so
                    // the next response sets up a new file; after the last clip the download gets
                    // status 0 and a finish time.
                    info.currentClip++;
                    info.clipBytes += info.currentClipBytes;
                    info.currentClipBytes = 0L;
                    info.currentClipSize = -1L;
                    info.clearFlag(8);
                    values.put("currentclip", Integer.valueOf(info.currentClip));
                    values.put("currentclipsize", Long.valueOf(info.currentClipSize));
                    values.put("clipbytes", Long.valueOf(info.clipBytes));
                    values.put("flags", Long.valueOf(info.flags));
                    if (info.currentClip >= info.clipUrls.length) {
                        values.put("status", Integer.valueOf(status));
                        values.put("finaltime", Long.valueOf(System.currentTimeMillis()));
                        info.status = status;
                    }
                }
            } else {
                // Any other code becomes the download's status.
                values.put("status", Integer.valueOf(status));
                info.status = status;
            }
            values.put("currentclipbytes", Long.valueOf(info.currentClipBytes));
            // Status 9 only saves values and lets the loop go on; any other status goes through
            // updateStatus and ends the loop. A 0 that is not the last clip leaves info.status as
            // it was.
            if (info.status != 9) {
                store.updateStatus(info, status, values);
            } else {
                store.updateValues(info, values);
            }
            if (info.status == 9) {
                keepRunning = true;
            }
        }
        return keepRunning;
    }

    @Override
    public final void onBytesWritten(int length) {
        // Counts bytes as they are actually stored, which step 4 of downloadClip compares with the
        // temp file's length.
        info.currentClipBytes += (long) length;
    }

    /**
     * State for the entire run() method.
     */
    private static final class TaskState {
        public String url;
        public MediaUrlUtils.StreamInfo urlSigner;
        public boolean skipRange;
        /**
         * Bytes requested per ranged request.
         */
        public long clipLength;
        /**
         * File offset at which this attempt's request and writes begin.
         */
        long startOffset;
        long contentLength;
        /**
         * Full clip size from Content-Range; -1 means unknown.
         */
        long totalLength;
        public int networkState;
        public String contentType;
        public int redirectCount;
        public int notFoundCount;
        public long speedStartTime;
        public long lastNotifyTime;
        public long lastSpeedBytes;
        public long lastNotifyBytes;
        public long bytesWritten;
        public int speed;
        public BufferedFileWriter writer;
        /**
         * Consecutive failures counted by errorCode.
         */
        public int errorCount;
        public String tempPath;
        public String finalPath;

        public TaskState() {
            redirectCount = 0;
            notFoundCount = 0;
            speedStartTime = System.currentTimeMillis();
            lastNotifyTime = System.currentTimeMillis();
            lastSpeedBytes = 0;
            lastNotifyBytes = 0;
            bytesWritten = 0L;
            speed = 0;
            writer = null;
            errorCount = 0;
            reset();
        }

        /**
         * Resets only the per-attempt fields; url, urlSigner, skipRange and the counters and
         * timers keep their values across attempts.
         */
        final void reset() {
            contentType = null;
            totalLength = -1L;
            networkState = -1;
            startOffset = 0L;
            clipLength = 500000L;//0.5M
        }

    }


}
