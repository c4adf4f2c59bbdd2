/*
 * Per-media options for the camera streams.
 */
package com.fenverio.vlc.utils;

import android.content.Context;

import org.videolan.libvlc.Media;

public class VLCOptions {

    /** cache is the buffer in frames of 40 ms; live streams from the board keep it short. */
    public static void setMediaOptions(Media media, Context context, int cache) {
        int caching = cache * 40;
        media.addOption(":network-caching=" + caching);
        media.addOption(":live-caching=" + caching);
        media.addOption(":clock-jitter=0");
        media.addOption(":clock-synchro=0");
    }
}
