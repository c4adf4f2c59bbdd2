/*
 * Video thumbnails for the photo browser, kept as PNG files in a thumbnail folder.
 */
package com.fenverio.endoscope.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps its own worker thread, so a single instance can serve many image views.
 */
public class AsynImageDownloader {
    public interface OnImageDownload {
        void onDownloadSucc(Bitmap bitmap, String url, ImageView imageView);
    }

    /**
     * One worker thread, so thumbnails are made one at a time, in the order they were asked for.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Callbacks are posted to the main thread because they touch the ImageView.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Returns 1 when the video's cached thumbnail is shown at once. Otherwise returns 0 and makes
     * the thumbnail in the background; when there is one, it is cached and handed to callback.
     */
    public int AsynImageDownloader(final String path, final ImageView imageView, String thumbnailFolder,
                                   Context context, final OnImageDownload callback) {
        // The cache name is the video's file name plus ".png"; /x/record/a.avi in folder T gives
        // T/a.avi.png.
        final File thumbnail = new File(thumbnailFolder, new File(path).getName() + ".png");
        if (thumbnail.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(thumbnail.getPath());
            // A cached file that does not decode falls through and is made again.
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
                return 1;
            }
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(path,
                        MediaStore.Images.Thumbnails.MINI_KIND);
                // When no frame can be taken, nothing is cached and the callback is not called.
                if (bitmap == null) {
                    return;
                }
                try (FileOutputStream out = new FileOutputStream(thumbnail)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                } catch (IOException e) {
                    // A failed write is only logged; the callback still receives the bitmap.
                    e.printStackTrace();
                }
                if (callback != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onDownloadSucc(bitmap, path, imageView);
                        }
                    });
                }
            }
        });
        // 0 means the thumbnail was queued; the caller learns the result only through the
        // callback.
        return 0;
    }
}
