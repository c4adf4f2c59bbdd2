package com.fenverio.endoscope.widget.photoselector.polites;

/**
 * A step-wise animation of a GestureImageView; update returns false once it has finished.
 */
public interface Animation {
    boolean update(GestureImageView view, long interval);
}
