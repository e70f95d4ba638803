package com.rallero.video.settings;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.widget.ImageView;

import com.rallero.video.R;
import com.rallero.video.displayingbitmaps.util.CacheKeyHelper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads pictures of this device into list rows: image files, and thumbnails of video files
 * (made and cached by ThumbnailTask). Decoded bitmaps stay in one memory cache.
 */
public class ImageLoader {

    static float density = Resources.getSystem().getDisplayMetrics().density;
    private static ImageLoader instance;
    private static final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>(
            (int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            int kb = bitmap.getRowBytes() * bitmap.getHeight() / 1024;
            return kb == 0 ? 1 : kb;
        }
    };
    private final ExecutorService executor = Executors.newFixedThreadPool(2);
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static synchronized ImageLoader getInstance() {
        if (instance == null) {
            instance = new ImageLoader();
        }
        return instance;
    }

    static LruCache<String, Bitmap> getMemoryCache() {
        return memoryCache;
    }

    /** Shows the image file at path, with the given drawable until it is decoded. */
    public void loadImage(String path, final ImageView imageView, Drawable loading) {
        final String key = "local_img_" + path;
        Bitmap cached = memoryCache.get(key);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        imageView.setImageDrawable(loading);
        executor.execute(new ImageTask(key, path, imageView, 0, handler) {
            @Override
            public void run() {
                Bitmap bitmap = BitmapFactory.decodeFile(filePath);
                if (bitmap != null) {
                    memoryCache.put(key, bitmap);
                    setBitmap(bitmap);
                }
            }
        });
    }

    public void loadVideoThumbnail(String path, long id, ImageView imageView, int position) {
        loadThumbnail(path, id, imageView, position);
    }

    /**
     * Shows a thumbnail of the video file at path in the row at position; the default picture
     * while there is none.
     */
    public void loadThumbnail(String path, long id, ImageView imageView, int position) {
        if (TextUtils.isEmpty(path)) {
            imageView.setImageResource(R.drawable.zapya_data_movie_default);
            return;
        }
        Bitmap cached = memoryCache.get("local_thumb_" + CacheKeyHelper.getCacheKey(path));
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        ThumbnailTask task = new ThumbnailTask(path, id, imageView, R.drawable.zapya_data_movie_default, handler);
        task.position = position;
        executor.execute(task);
    }
}
