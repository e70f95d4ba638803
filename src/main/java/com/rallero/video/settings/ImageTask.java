package com.rallero.video.settings;

import android.graphics.Bitmap;
import android.os.Handler;
import android.widget.ImageView;

/**
 * A load of one image for one list row, run on ImageLoader's workers. The result is shown only if
 * the view still belongs to the same row: the view's ValueHolder tag holds the row it shows now.
 */
class ImageTask implements Runnable {

    final String key;
    String filePath;
    final ImageView imageView;
    final int defaultResId;
    final Handler handler;
    // The row the view showed when the load was asked for; -1 shows the result whatever the row.
    int position = -1;

    ImageTask(String key, String path, ImageView imageView, int defaultResId, Handler handler) {
        this.key = key;
        this.filePath = path;
        this.imageView = imageView;
        this.defaultResId = defaultResId;
        this.handler = handler;
    }

    /** Shows the default image until a bitmap is set, so a recycled row drops its old picture. */
    @Override
    public void run() {
        if (defaultResId != 0) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (isCurrent()) {
                        imageView.setImageResource(defaultResId);
                    }
                }
            });
        }
    }

    void setBitmap(final Bitmap bitmap) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (isCurrent()) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        });
    }

    private boolean isCurrent() {
        Object tag = imageView.getTag();
        return position < 0 || !(tag instanceof ValueHolder) || ((ValueHolder) tag).value == position;
    }
}
