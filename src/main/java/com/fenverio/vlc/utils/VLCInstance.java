/*
 * The app's one LibVLC, made with the AppContext on first use.
 */
package com.fenverio.vlc.utils;

import com.fenverio.endoscope.AppContext;

import org.videolan.libvlc.LibVLC;

public class VLCInstance {
    private static LibVLC sLibVLC;

    public static synchronized LibVLC get() {
        if (sLibVLC == null) {
            sLibVLC = new LibVLC(AppContext.getInstance());
        }
        return sLibVLC;
    }
}
