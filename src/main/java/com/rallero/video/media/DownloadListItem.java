/*
 * Wraps either a DownloadRecord (type 0, also the default) or a MediaItem (type 1), so one list
 * entry can hold both. The typed getters cast data without checking, so callers must match them to
 * isRecordType or isMediaType. open hands the wrapped object to LocalVideoManager with a flag
 * chosen by its state.
 */
package com.rallero.video.media;

import android.content.Context;

import com.rallero.video.settings.LocalVideoManager;

public final class DownloadListItem {
    private Object data;
    private int type;

    public DownloadListItem() {}
    public DownloadListItem(Object data, int type) {
       this.data = data;
       this.type = type;
    }

    public final Object getData() {
        return data;
    }


    public final DownloadRecord getRecord() {
        return (DownloadRecord) data;
    }

    public final MediaItem getMediaItem() {
        return (MediaItem) data;
    }

    public final boolean isRecordType() {
        return type == 0;
    }

    public final boolean isMediaType() {
        return type == 1;
    }

    public final void open(Context context) {
        if (isMediaType()) {
            MediaItem mediaItem = (MediaItem) data;
            // The flag is "0" only for a TYPE_PLAYABLE item.
            LocalVideoManager.runRenameTaskAsync(context, mediaItem, mediaItem.isPlayable() ? "0" : "1");
        } else if (isRecordType()) {
            DownloadRecord record = (DownloadRecord) data;
            LocalVideoManager.runUpdateTaskAsync(context, record, record.isCompleted() ? 0 : 2);
        }
    }

}
