/*
 * File helpers for the app's folders.
 */
package com.fenverio.endoscope.utils;

import android.content.Context;
import android.media.MediaScannerConnection;

import com.fenverio.endoscope.AppContext;

import java.io.File;

public class FileUtil {

    /** The extension after the last dot, or "" when there is none. */
    public static String getFileExtension(String path) {
        int dot = path.lastIndexOf('.');
        return dot < 0 ? "" : path.substring(dot + 1).toLowerCase();
    }

    /** How many files the folder of that name under APP_BASE_PATH holds. */
    public static int getFileCount(String folder) {
        File[] files = new File(AppContext.APP_BASE_PATH + folder).listFiles();
        int count = 0;
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    count++;
                }
            }
        }
        return count;
    }

    /** Asks the media scanner to add the file, so the photo browser finds it. */
    public static void fileScan(Context context, String path) {
        MediaScannerConnection.scanFile(context, new String[] {path}, null, null);
    }
}
