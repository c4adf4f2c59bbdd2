package com.fenverio.endoscope.widget.photoselector.polites;

import android.content.Context;
import android.widget.ImageView;

/**
 * The image view that the polites animations move.
 */
public class GestureImageView extends ImageView {
    public GestureImageView(Context context) {
        super(context);
    }
}
