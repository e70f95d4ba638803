/*
 * One entry of the local media list: a header, a single row read from a cursor, or a folder that
 * stands for several rows through ids. Except for the header constructor, the type is set by the
 * caller after construction. The static helpers turn directory paths into display labels and
 * parent paths.
 */
package com.rallero.video.media;

import android.database.Cursor;

import com.rallero.video.file.FileUtils;
import com.rallero.video.storage.ScanConfig;
import com.rallero.video.storage.StorageInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class MediaItem {
    /**
     * Long row ids this entry represents. groupItem fills it, so it is empty for headers and for
     * items that haven't been grouped.
     */
    public List ids = new ArrayList();
    private String dir;
    private long id;
    private long fileSize;
    private String title;
    private String url;
    private long length;
    private int type;

    public MediaItem() {}

    /**
     * The byte parameter only selects this overload; its value is ignored.
     */
    public MediaItem(byte header) {
        type = TYPE_CATEGORY_TITLE;
    }

    /**
     * Type stays 0 here, and getColumnIndexOrThrow throws if any of the six columns is missing
     * from the cursor.
     */
    public MediaItem(Cursor cursor) {
        id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
        url = cursor.getString(cursor.getColumnIndexOrThrow("url"));
        fileSize = cursor.getLong(cursor.getColumnIndexOrThrow("filesize"));
        length = cursor.getLong(cursor.getColumnIndexOrThrow("filelength"));
        dir = cursor.getString(cursor.getColumnIndexOrThrow("dir"));
    }

    public final String getTitle() {
        return title;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final long getLength() {
        return length;
    }

    public final void setLength(long length) {
        this.length = length;
    }

    public final String getUrl() {
        return url;
    }

    public final void setUrl(String url) {
        this.url = url;
    }

    public final long getFileSize() {
        return fileSize;
    }

    public final void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public final long getId() {
        return id;
    }

    public final void setId(long id) {
        this.id = id;
    }

    public final String getDir() {
        return dir;
    }

    public final boolean isHeader() {
        return type == TYPE_CATEGORY_TITLE;
    }

    public final boolean isPlayable() {
        return type == TYPE_PLAYABLE;
    }

    public final boolean isFolder() {
        return type == TYPE_FOLDER;
    }

    public static final int TYPE_CATEGORY_TITLE = 1;

    public static final int TYPE_PLAYABLE = 2;

    public static final int TYPE_FOLDER = 3;

    public final void setType(int type) {
        this.type = type;
    }

    public final int getType() {
        return type;
    }

    public final boolean fileExists() {
        // A null url counts as missing without touching the file system.
        return url != null && FileUtils.toFile(url).exists();
    }

    /**
     * Labels a configured scan directory "sdcard", numbered by its list position when more than
     * one is configured, and otherwise uses the last path segment. With entries [/a, /b], "/b"
     * gives "sdcard2"; with only [/b] it gives "sdcard". An unmatched "/mnt/usb/videos" gives
     * "videos", null gives "N/A", and a path ending in a separator gives an empty label.
     */
    public static String getStorageLabel(String dir) {
        List list = ScanConfig.getInstance().getEntries();
        Iterator iterator = list.iterator();
        String label = null;

        while (iterator.hasNext()) {
            StorageInfo.ScanEntry entry = (StorageInfo.ScanEntry) iterator.next();
            if (entry.path.equals(dir)) {
                label = "sdcard";
                if (list.size() > 1) {
                    label += (list.indexOf(entry) + 1);
                }
            }
        }
        
        if (label == null && dir != null && dir.lastIndexOf(File.separator) >= 0) {
            label = dir.substring(dir.lastIndexOf(File.separator) + 1, dir.length());
        }
        return label == null ? "N/A" : label;
    }

    public static String getParentPath(String url) {
        String parentPath = url;
        // The index must be above 0, so a path whose only separator is the leading one comes back
        // unchanged. "/v/a.mp4" gives "/v", while "/a.mp4" and null are returned as given.
        if (url != null && url.lastIndexOf(File.separator) > 0) {
            try {
                parentPath = url.substring(0, url.lastIndexOf(File.separator));
            } catch (Exception e) {   }
        }
        return parentPath;
    }
}
