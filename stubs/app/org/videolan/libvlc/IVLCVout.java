/*
 * Stand-in for libVLC's video output: the surface it draws on and the callbacks told of the video
 * layout.
 */
package org.videolan.libvlc;

import android.view.SurfaceView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class IVLCVout {
    public interface Callback {
        void onNewLayout(IVLCVout vlcVout, int width, int height, int visibleWidth, int visibleHeight,
                         int sarNum, int sarDen);

        void onSurfacesCreated(IVLCVout vlcVout);

        void onSurfacesDestroyed(IVLCVout vlcVout);
    }

    private final List<Callback> callbacks = new CopyOnWriteArrayList<Callback>();
    private SurfaceView videoView;
    private boolean attached;

    public void addCallback(Callback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void removeCallback(Callback callback) {
        callbacks.remove(callback);
    }

    public void setVideoView(SurfaceView view) {
        videoView = view;
    }

    public void attachViews() {
        attached = videoView != null;
        if (attached) {
            for (Callback callback : callbacks) {
                callback.onSurfacesCreated(this);
            }
        }
    }

    public void detachViews() {
        if (attached) {
            attached = false;
            for (Callback callback : callbacks) {
                callback.onSurfacesDestroyed(this);
            }
        }
    }

    void newLayout(int width, int height) {
        for (Callback callback : callbacks) {
            // The visible size always equals the full size and the aspect ratio is always 1:1
            // here, while libVLC reports the decoded video's own values.
            callback.onNewLayout(this, width, height, width, height, 1, 1);
        }
    }
}
