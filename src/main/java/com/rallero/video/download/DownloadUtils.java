/*
 * Helpers for a downloader: they check connectivity, storage state and free space before a
 * download, work out a file extension and a free local path from the URL, redirect location,
 * Content-Disposition header and MIME type, split values into SQL IN lists, and delete folders. A
 * single Apache HttpClient is built in the static initializer on a thread-safe connection manager
 * with HTTP/1.1 and 30-second connect and read timeouts, and getHttpClient hands out that one
 * instance. checkSpace joins the storage and free-space checks and reports failure through
 * DownloadException codes 1 and 2.
 */
package com.rallero.video.download;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.HttpVersion;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpProtocolParams;

import com.rallero.video.file.FileUtils;
import com.rallero.video.parser.common.Logger;

public final class DownloadUtils {

    /**
     * SSL socket factory whose sockets come from its own TLS context rather than from the one the
     * superclass builds from the trust store; that context is initialised with one
     * PlatformTrustManager given this factory, no key managers and the default random source.
     */
    static final class PlatformSslSocketFactory extends SSLSocketFactory {

        /**
         * getInstance can throw NoSuchAlgorithmException, which the constructor declares; this
         * initializer runs after super(truststore) and before the init call in the constructor
         * body, so the context exists by then.
         */
        SSLContext sslContext = SSLContext.getInstance("TLS");

        public PlatformSslSocketFactory(KeyStore truststore)
                throws NoSuchAlgorithmException, KeyManagementException,
                KeyStoreException, UnrecoverableKeyException {
            super(truststore);

            TrustManager tm = new PlatformTrustManager(this);
            sslContext.init(null, new TrustManager[] { tm }, null);
        }

        /**
         * Both overrides, one layered over an existing socket and one unconnected, delegate to the
         * TLS context's factory, so handshakes go through the trust manager set in the
         * constructor.
         */
        @Override
        public final Socket createSocket(Socket socket, String host, int port,
                boolean autoClose) throws IOException, UnknownHostException {
            return sslContext.getSocketFactory().createSocket(socket, host,
                    port, autoClose);
        }

        @Override
        public final Socket createSocket() throws IOException {
            return sslContext.getSocketFactory().createSocket();
        }
    }

    /**
     * Shared generator seeded from milliseconds since boot.
     */
    public static Random random = new Random(SystemClock.uptimeMillis());

    /**
     * Returns the ConnectivityManager type constant of the active network, or null when there is
     * no connectivity service, no active network, or any exception during the lookup.
     */
    public static Integer getActiveNetworkType(Context ctx) {
        try {
            ConnectivityManager connectMgr = (ConnectivityManager) ctx
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectMgr == null) {
                return null;
            }

            NetworkInfo info = connectMgr.getActiveNetworkInfo();
            if (info != null) {
                return info.getType();
            }
        } catch (Exception e) {
        }

        return null;
    }

    // networkType 0 means Wi-Fi only; returns -2 offline, -1 pending, 1 or 2 ok
    public static int getNetworkStatus(int networkType, Context context) {
        // Trace: with no active network, networkType 0 stays -2 and any other value gives -1; on
        // mobile data, networkType 0 stays -2 because only TYPE_WIFI gives 1, while networkType 1
        // gives 2.
        int status = -2;

        Integer activeNetType = getActiveNetworkType(context);
        if (activeNetType == null) {
            if (networkType != 0) {
                status = -1;
            }
        } else {
            if (networkType == 0) {
                if (activeNetType == ConnectivityManager.TYPE_WIFI) {
                    status = 1;
                }
            } else {
                status = 2;
            }
        }

        return status;
    }

    /**
     * True when the path does not start with the external storage root, so such paths skip the
     * check, or when external storage is mounted; a path under that root with the card removed
     * gives false.
     */
    public static boolean isStorageAvailable(String filepath) {
        String sdcard = Environment.getExternalStorageDirectory().toString();
        return filepath.indexOf(sdcard) != 0
                || Environment.getExternalStorageState().equals(
                        Environment.MEDIA_MOUNTED);
    }

    /**
     * Free space of the folder holding the file, less a margin of four blocks: with 4096-byte
     * blocks and 1000 free, 996 × 4096 = 4079616 bytes. A path with no slash after its first
     * character, or a StatFs failure, gives 0, and fewer than four free blocks give a negative
     * value.
     */
    public static long getAvailableSpace(String filepath) {
        long availSpace = 0;
        int index = filepath.lastIndexOf("/");
        if (index > 0) {
            String path = filepath.substring(0, index);

            try {
                StatFs stat = new StatFs(path);
                // API 18 added the long getters; the older int ones are widened by the 4L so the
                // product is computed in long and does not overflow.
                if (Build.VERSION.SDK_INT >= 18) {
                    availSpace = (stat.getAvailableBlocksLong() - 4)
                            * stat.getBlockSizeLong();
                } else {
                    availSpace = (stat.getAvailableBlocks() - 4L)
                            * stat.getBlockSize();
                }
            } catch (Exception e) {
            }
        }

        return availSpace;
    }

    public static String getUrlExtension(String url) {
        String extension = null;

        String path = Uri.decode(url);
        if (path != null && !path.endsWith("/") && path.indexOf('?') < 0) {
            int fnStart = path.lastIndexOf('/') + 1;
            if (fnStart > 0) {
                String fileName = path.substring(fnStart);
                int index = fileName.lastIndexOf(".");
                if (index > 0) {
                    extension = fileName.substring(index);
                }
            }
        }

        return extension;
    }

    /**
     * The platform MIME map is tried first; only when it has no entry are text and video types
     * guessed by substring, so an unmapped video/x-flv gives .flv and any other unmapped video
     * type gives .mp4. Null and other unknown types give null.
     */
    public static String getExtensionFromMimeType(String mimeType) {
        String extension = null;
        if (mimeType != null) {
            extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(
                    mimeType);
            if (extension != null) {
                extension = "." + extension;
            }
        }

        if (extension == null) {
            if (mimeType != null) {
                mimeType = mimeType.toLowerCase();
                if (mimeType.contains("text/")) {
                    if (mimeType.contains("html")) {
                        extension = ".html";
                    } else {
                        extension = ".txt";
                    }
                } else if (mimeType.contains("video/")) {
                    if (mimeType.contains("flv")) {
                        extension = ".flv";
                    } else {
                        extension = ".mp4";
                    }
                }
            }
        }

        return extension;
    }

    /**
     * Code 1 means the path's external storage is unmounted and is checked first; code 2 means
     * free bytes are below maxSpace. A failed space lookup yields 0, so any positive maxSpace then
     * fails with code 2.
     */
    public static void checkSpace(long maxSpace, String path)
            throws DownloadException {
        if (!isStorageAvailable(path)) {
            throw new DownloadException(1, "sd unmounted");
        }
        long availabled = getAvailableSpace(path);
        if (availabled < maxSpace) {
            throw new DownloadException(2, "no space");
        }
    }

    /**
     * Splits the items into comma-joined groups of at most 100, meant for SQL IN lists, so 250
     * items give three strings of 100, 100 and 50. Strings are quoted and other objects appended
     * by toString; an empty collection gives null, not an empty array.
     */
    public static String[] buildInClauses(Collection data) {
        String[] selectionArgs = null;
        if (!data.isEmpty()) {
            List results = new ArrayList();

            int count = 0;
            StringBuilder inClause = null;
            Iterator iter = data.iterator();
            while (iter.hasNext()) {
                if (inClause == null) {
                    inClause = new StringBuilder();
                }

                Object item = iter.next();
                if (item instanceof String) {
                    // quotes inside the value are doubled so it stays one SQL literal
                    inClause.append("'").append(((String) item).replace("'", "''")).append("'");
                } else {
                    inClause.append(item);
                }
                count++;

                // A full group is stored and a new builder starts with the next item; when the
                // total is an exact multiple of 100 the last branch never runs for it, so no empty
                // trailing string is added.
                if (count >= 100) {
                    results.add(inClause.toString());
                    inClause = null;
                    count = 0;
                } else if (iter.hasNext()) {
                    inClause.append(", ");
                } else {
                    results.add(inClause.toString());
                }
            }
            selectionArgs = (String[]) results.toArray(new String[results
                    .size()]);
        }

        return selectionArgs;
    }

    /**
     * An existing path gets a counter before the last dot of its own name, or at its end, so
     * "a.mp4" becomes "a-1.mp4", then "a-2.mp4", and "d.x/a" becomes "d.x/a-1". A path that does
     * not exist comes back unchanged.
     */
    public static String makeUniquePath(String path) {
        File file = FileUtils.getFile(path);
        if (file.exists()) {
            int index = 1;
            String newPath;

            // The dot counts only if it lies after the first character of the last segment, so a
            // dotfile such as d/.cfg gets the counter at the end: d/.cfg-1.
            int lastPos = path.lastIndexOf(".");
            String extension = "";
            String temp = path;
            if (lastPos > path.lastIndexOf(File.separatorChar) + 1) {
                extension = path.substring(lastPos);
                temp = path.substring(0, lastPos);
            }

            // Candidates are probed on disk from 1 upward until one is missing; nothing is
            // created, so another caller can take the same path before this one uses it.
            while (true) {
                newPath = temp + '-' + index + extension;
                File newFile = FileUtils.getFile(newPath);
                if (!newFile.exists()) {
                    break;
                }

                index++;
            }

            return newPath;
        } else {
            return path;
        }
    }

    /**
     * Returns basePath plus extension, or basePath-1, -2 and so on plus extension, skipping any
     * name held by a regular file or by a partial file with the .dm suffix; folders with these
     * names do not block it. With a.mp4 present and a-1.mp4.dm present, the result is a-2.mp4.
     */
    public static String getUniqueFilePath(String basePath, String extension) {
        int suf = 1;
        String filepath = basePath + extension;

        File file = FileUtils.getFile(filepath);
        File dmFile = FileUtils.getFile(filepath + ".dm");
        while ((file.exists() && file.isFile())
                || (dmFile.exists() && dmFile.isFile())) {
            filepath = basePath + '-' + suf + extension;
            file = FileUtils.getFile(filepath);
            dmFile = FileUtils.getFile(filepath + ".dm");
            suf++;
        }

        return filepath;
    }

    /**
     * Returns the one client built in the static block, shared by every caller; its thread-safe
     * connection manager lets requests run concurrently.
     */
    public static DefaultHttpClient getHttpClient() {
        return httpClient;
    }

    private static ClientConnectionManager connectionManager;
    /**
     * Static initializers run in order, so this plain client exists first and the static block
     * then replaces it with one on the configured manager.
     */
    private static DefaultHttpClient httpClient = new DefaultHttpClient();
    private static SchemeRegistry schemeRegistry = new SchemeRegistry();
    private static BasicHttpParams httpParams = new BasicHttpParams();
    static {
        try {
            httpParams.setParameter(CoreProtocolPNames.PROTOCOL_VERSION,
                    HttpVersion.HTTP_1_1);
            httpParams.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT,
                    30000);
            httpParams.setParameter(CoreConnectionPNames.SO_TIMEOUT, 30000);

            // Expect: 100-continue is turned off so request bodies are sent without waiting for an
            // interim reply.
            HttpProtocolParams.setUseExpectContinue(httpParams, false);

            // Allows up to 32 pooled connections per route and 64 in total.
            ConnPerRouteBean cpr = new ConnPerRouteBean(32);
            ConnManagerParams.setMaxConnectionsPerRoute(httpParams, cpr);
            ConnManagerParams.setMaxTotalConnections(httpParams, 64);

            schemeRegistry.register(new Scheme("http", PlainSocketFactory
                    .getSocketFactory(), 80));
            schemeRegistry.register(new Scheme("https",
                    SSLSocketFactory.getSocketFactory(), 443));

            connectionManager = new ThreadSafeClientConnManager(httpParams,
                    schemeRegistry);
        } catch (Exception e) {
            Logger.error("Alex", "init http client failed", e);
        }

        Logger.info("Alex", "init http client");
        // Runs whether or not the setup above threw, after logging any error, so the client is
        // rebuilt here either way.
        httpClient = new DefaultHttpClient(connectionManager, httpParams);
    }

    /**
     * Carries a fixed error code of 104 together with the server's message.
     */
    public final static class ServerResponseException extends Exception {

        public int errorCode = 104;

        public ServerResponseException(String message) {
            super(message);
        }
    }

    /**
     * Error with a caller-chosen code, optionally wrapping the cause.
     */
    public final static class DownloadErrorException extends Exception {

        public int errorCode;

        public DownloadErrorException(int errorCode, String message) {
            super(message);
            this.errorCode = errorCode;
        }

        public DownloadErrorException(int errorCode, String message,
                Throwable throwable) {
            super(message, throwable);
            this.errorCode = errorCode;
        }
    }

    /**
     * The text is kept in its own public field and not passed to the Exception constructor, so
     * getMessage returns null; read the message field instead.
     */
    public final static class DownloadException extends Exception {

        public int errorCode;

        public String message;

        public DownloadException(int errorCode, String message) {
            this.errorCode = errorCode;
            this.message = message;
        }
    }

    /**
     * Deletion stops at the first child that fails and returns false, leaving the rest in place. A
     * directory is deleted only after all of its children are; one that cannot be listed gives false.
     */
    public static boolean deleteRecursively(File file) {
        boolean success = true;
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children == null) {
                return false;
            }
            for (File child : children) {
                if (success) {
                    success = deleteRecursively(child);
                } else {
                    break;
                }
            }
        }
        if (success) {
            success = file.delete();
        }

        return success;
    }

    /**
     * Replaces each backslash, slash, colon, question mark, asterisk, bar, angle bracket and
     * double quote with an underscore, so a:b?.mp4 becomes a_b_.mp4.
     */
    public static String sanitizeFileName(String fileName) {
        fileName = fileName.replaceAll("[\\\\/:?*|<>\"]", "_");
        return fileName;
    }

    // Works out the download's file name and returns its extension, with the leading dot
    public static String getFileName(String url, String contentDisposition,
            String location, String mimeType) {
        
        // Name sources are tried in order: the Content-Disposition header, then the redirect
        // location, then the request URL, then a generic name.
        String filename = null;

        // first, get if from the contentDisposition
        if (contentDisposition != null) {
            filename = parseContentDispositionFileName(contentDisposition);

            if (filename != null) {
                // Only the part after the last slash of the header's name is kept, so dir/a.mp4
                // becomes a.mp4.
                int slash = filename.lastIndexOf('/') + 1;
                if (slash > 0) {
                    filename = filename.substring(slash);
                }
            }
        }

        // if we have a file name from the location
        if (filename == null && location != null) {
            // Unlike the URL step below, a location with no slash is taken whole as the name.
            String temp = Uri.decode(location);
            if (temp != null && !temp.endsWith("/") && temp.indexOf('?') < 0) {
                int slash = temp.lastIndexOf('/') + 1;
                if (slash > 0) {
                    filename = temp.substring(slash);
                } else {
                    filename = temp;
                }
            }
        }

        // if we have a file name from origin url
        if (filename == null) {
            String temp = Uri.decode(url);
            if (temp != null && !temp.endsWith("/") && temp.indexOf('?') < 0) {
                int slash = temp.lastIndexOf('/') + 1;
                if (slash > 0) {
                    filename = temp.substring(slash);
                }
            }
        }

        // Finally, if couldn't get filename from URI, get a generic filename
        if (filename == null) {
            filename = "downloadfile";
        }

        // Remove characters that could have special meaning to the file system.        
        filename = sanitizeFileName(filename);

        String extension = null;
        int dotIndex = filename.lastIndexOf('.');
        // A name with no dot gets its extension from the MIME type, with .txt for text types and
        // .flv for anything else as defaults.
        if (dotIndex < 0) {
            extension = getFallbackExtension(mimeType, true);
        } else {
            if (mimeType != null) {
                dotIndex = filename.lastIndexOf('.');
                String typeFromExt = MimeTypeMap.getSingleton()
                        .getMimeTypeFromExtension(
                                filename.substring(dotIndex + 1));

                String sFileExt = filename.substring(dotIndex);
                // The MIME type overrides the name's suffix when the suffix's own type differs
                // from it and either the suffix, dot included, is over five characters or the type
                // is not text/plain; clip.php sent as video/mp4 takes the type's mapped extension,
                // while notes.log sent as text/plain keeps .log.
                if ((typeFromExt == null
                        || !typeFromExt.equalsIgnoreCase(mimeType))
                        && (sFileExt.length() > 5
                        || (sFileExt.length() <= 5 && !mimeType
                                .equals("text/plain")))) {
                    extension = getFallbackExtension(mimeType, false);
                }
            }

            // When the override finds nothing, for example for an unmapped non-text type, the
            // name's own suffix is kept.
            if (extension == null) {
                extension = filename.substring(dotIndex);
            }
            filename = filename.substring(0, dotIndex);
        }

        return extension;
    }

    /**
     * The platform map is consulted first; otherwise text/html gives .html, and only when diff is
     * true do other text types give .txt and everything else, including a null type, give .flv.
     * With diff false the result can be null.
     */
    private static String getFallbackExtension(String mimeType, boolean diff) {
        
        String extension = null;
        if (mimeType != null) {
            extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(
                    mimeType);
            if (extension != null) {
                extension = "." + extension;
            }
        }

        if (extension == null) {
            if (mimeType != null
                    && mimeType.toLowerCase().startsWith("text/")) {
                if (mimeType.equalsIgnoreCase("text/html")) {
                    extension = ".html";
                } else if (diff) {
                    extension = ".txt";
                }
            } else if (diff) {
                extension = ".flv";
            }
        }

        return extension;
    }

    /**
     * Regex used to parse content-disposition headers
     */
    private static final Pattern contentDispositionPattern = Pattern
            .compile("attachment;\\s*filename\\s*=\\s*\"([^\"]*)\"");

    /*
     * Parse the Content-Disposition HTTP Header. This header provides a
     * filename for content that is going to be downloaded to the file system.
     * We only support the attachment type.
     */
    private static String parseContentDispositionFileName(String contentDisposition) {
        // Matches only the attachment form with a double-quoted name, case-sensitively, so
        // attachment; filename="a b.mp4" gives a b.mp4, while inline or unquoted names give null.
        try {
            Matcher m = contentDispositionPattern.matcher(contentDisposition);
            if (m.find()) {
                return m.group(1);
            }
        } catch (IllegalStateException ex) {
        }
        return null;
    }

    /**
     * Whether a download can be written to path now: its storage is there and the nearest
     * existing folder on the way to it is writable.
     */
    public static boolean canWrite(String path) {
        File file = FileUtils.getFile(path);
        // Climbs to the nearest ancestor that exists, since the target and its folders may not be
        // created yet; if none exists the result is false.
        while (file != null && !file.exists()) {
            file = file.getParentFile();
        }
        return file != null && file.canWrite() && isStorageAvailable(path);
    }
}
