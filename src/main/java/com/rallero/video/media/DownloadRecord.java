/*
 * Holds one download row as public fields. The cursor constructor fills them through column
 * indexes that DownloadContract.Columns looks up once per call, and the no-argument constructor
 * leaves the defaults for callers to set.
 */
package com.rallero.video.media;

import android.content.res.Resources;
import android.database.Cursor;
import android.text.TextUtils;

import com.rallero.video.download.DownloadContract;
import com.rallero.video.settings.LocaleNames;

import java.util.ArrayList;
import java.util.List;

public final class DownloadRecord {
    public long id;
    public String title;
    public int progress;
    public int speed;
    public long fileLength;
    public long fileSize;
    public int state;
    public String quality;
    public int status;
    public String path;
    public String fileName;
    public String url;
    public String dir;

    public int position;
    public long createdTime;
    public String cover;
    /**
     * Starts true; the cursor constructor sets it true only when the read column is 0.
     */
    public boolean unread = true;
    public String displayTitle;
    public int index;
    public String sourceUrl;
    public String thumbnailUrl;

    public int retryCount;
    public int errorCode;
    /**
     * Starts empty; the cursor constructor doesn't fill it.
     */
    public List segments = new ArrayList();

    public String language;
    public String subtitleUrl;
    public String extra;

    public DownloadRecord() {
    }

    public DownloadRecord(Cursor cursor, Resources res) {
        DownloadContract.Columns columns = DownloadContract.Columns.from(cursor);
        id = cursor.getLong(columns.id);
        title = cursor.getString(columns.title);
        // displayTitle defaults to the bare title and gets the localized quality appended when a
        // quality is stored. For example, title "Clip" with a quality named "HD" gives "Clip[HD]".
        displayTitle = title = cursor.getString(columns.title);
        quality = cursor.getString(columns.quality);
        if (!TextUtils.isEmpty(quality)) {
            String qualityName = LocaleNames.getQualityName(res, quality);
            displayTitle = title + "[" + qualityName + "]";
        }
        status = cursor.getInt(columns.status);
        url = cursor.getString(columns.url);
        fileSize = cursor.getLong(columns.fileSize);
        fileLength = cursor.getLong(columns.fileLength);
        progress = cursor.getInt(columns.progress);
        path = cursor.getString(columns.path);
        thumbnailUrl = cursor.getString(columns.thumbnailUrl);
        sourceUrl = cursor.getString(columns.sourceUrl);
        fileName = cursor.getString(columns.fileName);
        createdTime = cursor.getLong(columns.createdTime);
        speed = cursor.getInt(columns.speed);
        cover = cursor.getString(columns.cover);
        dir = cursor.getString(columns.dir);
        retryCount = cursor.getInt(columns.retryCount);
        errorCode = cursor.getInt(columns.errorCode);
        unread = cursor.getInt(columns.read) == 0;
        state = cursor.getInt(columns.state);
        language = cursor.getString(columns.language);
        subtitleUrl= cursor.getString(columns.subtitleUrl);
        extra = cursor.getString(columns.extra);
    }

    public final boolean isCompleted() {
        // State 2 counts as completed, and DownloadListItem.open uses this to pick between update
        // codes 0 and 2.
        return state == 2;
    }
}
