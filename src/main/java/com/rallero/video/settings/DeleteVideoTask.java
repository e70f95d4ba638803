/*
 * Removes or hides one media item on an AsyncTask through its LocalVideoManager. With deleteFile
 * set it deletes the file and the local row; otherwise it only flags the row as hidden.
 */
package com.rallero.video.settings;

import android.os.AsyncTask;

import com.rallero.video.media.MediaItem;

final class DeleteVideoTask extends AsyncTask {

    private final boolean deleteFile;
    private final MediaItem item;
    final LocalVideoManager owner;

    DeleteVideoTask(LocalVideoManager localVideoManager, MediaItem mediaItem, boolean deleteFile) {
        owner = localVideoManager;
        item = mediaItem;
        this.deleteFile = deleteFile;
    }

    @Override
    protected final Object doInBackground(Object... params) {
        // A null item makes the task do nothing.
        if (item != null) {
            if (deleteFile) {
                owner.deleteVideo(item, deleteFile);
            } else {
                owner.markAsHidden(item.getId());
            }
        }
        return null;
    }
}
