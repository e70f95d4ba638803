/*
 * Produces a video thumbnail for an image view once the ImageTask run has finished. It needs a
 * video of at least 512 KB, then decodes a cached JPEG from the storage root or grabs a new frame
 * with LibVLC or Vitamio. A new frame is written to that cache file, and the bitmap goes to
 * setBitmap and to ImageLoader's memory cache. The video may sit at its path plus ".dm", and paths
 * that Vitamio could not thumbnail are skipped for the rest of the process.
 */
package com.rallero.video.settings;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.widget.ImageView;

import com.rallero.video.app.GlobalApp;
import com.rallero.video.file.FileStreamFactory;
import com.rallero.video.file.FileUtils;
import com.rallero.video.displayingbitmaps.util.CacheKeyHelper;
import com.rallero.video.storage.StorageConfig;

import io.vov.vitamio.ThumbnailUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.videolan.libvlc.LibVLC;

final class ThumbnailTask extends ImageTask {

    // Videos for which no thumbnail could be created; they are not tried again.
    private static ArrayList failedPaths = new ArrayList();
    private long fileSize;

    public ThumbnailTask(String path, long fileSize, ImageView imageView, int defaultResId, Handler handler) {
        super(path, path, imageView, defaultResId, handler);
        this.fileSize = fileSize;
    }

    @Override
    public final void run() {
        boolean largeEnough = true;
        // The base ImageTask work runs first, on the same thread, before any thumbnail work.
        super.run();
        try {
            Context context = GlobalApp.getInstance();
            // Only files of at least 512 KB get a thumbnail. A missing video is sized under its ".dm"
            // path, as it is looked for below.
            if (FileUtils.getFile(FileUtils.getFile(filePath).exists() ? filePath : filePath + ".dm").length() < 524288L) {
                largeEnough = false;
            }
            if (largeEnough) {
                // The key depends only on filePath, so a ".dm" file shares the thumbnail of its
                // final path.
                String cacheKey = CacheKeyHelper.getCacheKey(filePath);
                String thumbPath = StorageConfig.getInstance().getRootPath() + File.separator + cacheKey;
                Bitmap bitmap = null;
                if (FileUtils.getFile(thumbPath).exists()) {
                    FileInputStream thumbInput = null;
                    try {
                        thumbInput = new FileInputStream(thumbPath);
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // Decoded at full size as RGB_565, which uses half the memory of
                        // ARGB_8888.
                        options.inSampleSize = 1;
                        options.inJustDecodeBounds = false;
                        options.inDither = false;
                        options.inPreferredConfig = android.graphics.Bitmap.Config.RGB_565;
                        bitmap = BitmapFactory.decodeFileDescriptor(thumbInput.getFD(), null, options);
                    } catch (Exception e) {
                        // The cached thumbnail is unreadable; a new one is created below.
                    } finally {
                        if (thumbInput != null) {
                            // An IOException from close reaches the outer catch, which ends the
                            // run with no bitmap set.
                            thumbInput.close();
                        }
                    }
                }
                if (bitmap == null) {
                    File videoFile = FileUtils.getFile(filePath);
                    if (!videoFile.exists()) {
                        videoFile = FileUtils.getFile(filePath + ".dm");
                    }
                    if (ImageCacheHelper.useLibVlc) {
                        // The size is 120 by 75 density-independent pixels, so at density 2.0 the
                        // frame is 240 by 150 pixels.
                        int width = (int) (120F * ImageLoader.density);
                        int height = (int) (75F * ImageLoader.density);
                        Bitmap frame = Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888);
                        byte pixels[] = LibVLC.getInstance().getThumbnail(Uri.fromFile(videoFile).toString(), width, height);
                        // With no frame, nothing is cached or set. Unlike the Vitamio branch the
                        // path is not remembered, so it is tried again on the next run.
                        if (pixels == null) {
                            frame.recycle();
                            return;
                        }
                        // The bytes must fill width times height times 4; a shorter buffer makes
                        // copyPixelsFromBuffer throw, and the outer catch absorbs it.
                        frame.copyPixelsFromBuffer(ByteBuffer.wrap(pixels));
                        bitmap = frame;
                    } else {
                        // A path that already failed returns at once, without a bitmap.
                        if (failedPaths.contains(videoFile.getPath())) {
                            return;
                        }
                        bitmap = ThumbnailUtils.createVideoThumbnail(context, videoFile.getPath(), 1);
                        if (bitmap == null) {
                            failedPaths.add(videoFile.getPath());
                            return;
                        }
                    }
                    File thumbFile = FileUtils.getFile(StorageConfig.getInstance().getRootPath(), cacheKey);
                    // Opened without append, so an unreadable cache file from an earlier run is
                    // overwritten.
                    OutputStream thumbOutput = FileStreamFactory.openOutputStream(thumbFile, false);
                    boolean written = false;
                    try {
                        // compress returns false when the JPEG cannot be written.
                        written = bitmap.compress(Bitmap.CompressFormat.JPEG, 85, thumbOutput);
                        thumbOutput.flush();
                    } finally {
                        thumbOutput.close();
                        // A cache file left unwritten is removed, so the next run makes it again.
                        if (!written) {
                            thumbFile.delete();
                        }
                    }
                }
                // Reached with either a decoded cache file or a fresh frame, because both
                // producing branches return when they fail.
                if (bitmap != null) {
                    setBitmap(bitmap);
                    ImageLoader.getMemoryCache().put("local_thumb_" + cacheKey, bitmap);
                    return;
                }
            }
        } catch (Exception exception) {
        }
    }
}
