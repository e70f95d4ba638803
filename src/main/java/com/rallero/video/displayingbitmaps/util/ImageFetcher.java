package com.rallero.video.displayingbitmaps.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images from http URLs into ImageViews, scaled down to about the requested size, and keeps
 * them in an ImageCache. The app's own small form of the DisplayingBitmaps fetcher.
 */
public class ImageFetcher {

    private final int imageWidth;
    private final int imageHeight;
    private ImageCache imageCache;
    private ExecutorService executor;
    private final Handler handler = new Handler(Looper.getMainLooper());
    // The URL each view waits for, so a recycled row never shows an older request's image.
    private final Map<ImageView, String> pending = new WeakHashMap<ImageView, String>();
    private int loadingResId;
    private boolean exitTasksEarly;
    private boolean pauseWork;
    private final Object pauseLock = new Object();

    public ImageFetcher(Context context, int imageWidth, int imageHeight) {
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
    }

    public void init() {
        executor = Executors.newFixedThreadPool(2);
    }

    public void addImageCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams cacheParams) {
        imageCache = ImageCache.getInstance(fragmentManager, cacheParams);
    }

    /** The image shown while a load is under way (0 = none). */
    public void setLoadingImage(int resId) {
        loadingResId = resId;
    }

    /** While true, loads that have not started yet wait (e.g. while a list is flung). */
    public void setPauseWork(boolean pause) {
        synchronized (pauseLock) {
            pauseWork = pause;
            if (!pause) {
                pauseLock.notifyAll();
            }
        }
    }

    /** While true, queued loads end without fetching (e.g. once the screen is paused). */
    public void setExitTasksEarly(boolean exit) {
        exitTasksEarly = exit;
        setPauseWork(false);
    }

    /** Memory only: nothing is waiting to be written. */
    public void flushCache() {
    }

    public void closeCache() {
        if (imageCache != null) {
            imageCache.clearCache();
        }
    }

    public void loadImage(final String url, final ImageView imageView) {
        if (url == null || url.length() == 0) {
            pending.remove(imageView);
            showLoadingImage(imageView);
            return;
        }
        Bitmap bitmap = imageCache != null ? imageCache.getBitmapFromMemCache(url) : null;
        if (bitmap != null) {
            pending.remove(imageView);
            imageView.setImageBitmap(bitmap);
            return;
        }
        if (url.equals(pending.get(imageView))) {
            return;
        }
        pending.put(imageView, url);
        showLoadingImage(imageView);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (pauseLock) {
                    while (pauseWork && !exitTasksEarly) {
                        try {
                            pauseLock.wait();
                        } catch (InterruptedException e) {
                        }
                    }
                }
                final Bitmap result = exitTasksEarly ? null : fetch(url);
                if (result != null && imageCache != null) {
                    imageCache.addBitmapToCache(url, result);
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (url.equals(pending.get(imageView))) {
                            pending.remove(imageView);
                            if (result != null) {
                                imageView.setImageBitmap(result);
                            }
                        }
                    }
                });
            }
        });
    }

    private void showLoadingImage(ImageView imageView) {
        if (loadingResId != 0) {
            imageView.setImageResource(loadingResId);
        } else {
            imageView.setImageDrawable(null);
        }
    }

    /** Downloads the image and decodes it scaled down by a power of two to about the asked size. */
    private Bitmap fetch(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            in.close();
            byte[] data = out.toByteArray();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            int sampleSize = 1;
            while (options.outWidth / (sampleSize * 2) >= imageWidth
                    && options.outHeight / (sampleSize * 2) >= imageHeight) {
                sampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = sampleSize;
            return BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
