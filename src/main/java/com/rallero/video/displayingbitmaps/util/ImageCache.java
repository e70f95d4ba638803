package com.rallero.video.displayingbitmaps.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.LruCache;

import java.util.HashMap;

/**
 * Memory cache of decoded bitmaps, keyed by image URL. One cache is kept per unique name, so a
 * screen that is created again finds the bitmaps it loaded before.
 */
public class ImageCache {

    private static final HashMap<String, ImageCache> caches = new HashMap<String, ImageCache>();

    private final LruCache<String, Bitmap> memoryCache;

    private ImageCache(ImageCacheParams params) {
        memoryCache = new LruCache<String, Bitmap>(params.memCacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Sizes are counted in kilobytes, like memCacheSize.
                int kb = bitmap.getRowBytes() * bitmap.getHeight() / 1024;
                return kb == 0 ? 1 : kb;
            }
        };
    }

    /**
     * Returns the cache kept under params.uniqueName, making it on first use.
     */
    public static synchronized ImageCache getInstance(FragmentManager fragmentManager, ImageCacheParams params) {
        ImageCache cache = caches.get(params.uniqueName);
        if (cache == null) {
            cache = new ImageCache(params);
            caches.put(params.uniqueName, cache);
        }
        return cache;
    }

    public Bitmap getBitmapFromMemCache(String key) {
        return key == null ? null : memoryCache.get(key);
    }

    public void addBitmapToCache(String key, Bitmap bitmap) {
        if (key != null && bitmap != null) {
            memoryCache.put(key, bitmap);
        }
    }

    public void clearCache() {
        memoryCache.evictAll();
    }

    /**
     * Settings of one cache: its name and how much of the heap the memory cache may take.
     */
    public static class ImageCacheParams {
        public String uniqueName;
        public int memCacheSize = 5 * 1024; // kilobytes

        public ImageCacheParams(Context context, String uniqueName) {
            this.uniqueName = uniqueName;
        }

        /**
         * Sets the memory cache size to a fraction of the largest heap, e.g. 0.25f for a quarter.
         */
        public void setMemCacheSizePercent(float percent) {
            memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
        }
    }
}
