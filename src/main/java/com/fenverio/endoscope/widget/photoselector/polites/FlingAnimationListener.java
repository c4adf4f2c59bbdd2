package com.fenverio.endoscope.widget.photoselector.polites;

/**
 * Told of each step of a fling and of its end.
 */
public interface FlingAnimationListener {
    void onMove(float x, float y);

    void onComplete();
}
