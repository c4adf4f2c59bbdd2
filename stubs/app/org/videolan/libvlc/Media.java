/*
 * Stand-in for libVLC's Media: an address and the options given to it.
 */
package org.videolan.libvlc;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class Media {
    public interface EventListener {
        void onEvent(int type);
    }

    final Uri uri;
    final List<String> options = new ArrayList<String>();

    public Media(LibVLC libVLC, Uri uri) {
        this.uri = uri;
    }

    public Media(LibVLC libVLC, String mrl) {
        this(libVLC, Uri.parse(mrl));
    }

    public void addOption(String option) {
        options.add(option);
    }

    /**
     * This ignores the listener, so no media events ever arrive, unlike libVLC.
     */
    public void setEventListener(EventListener listener) {
    }

    public void release() {
    }
}
