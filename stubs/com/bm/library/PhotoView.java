package com.bm.library;

import android.content.Context;

/**
 * Stand-in for the zoomable image view com.bm.library.PhotoView, which no registry serves. It
 * hands on to the served uk.co.senab.photoview.PhotoView (which also gives setMaxScale): zoom is
 * off until enable(), and a tap on the photo reaches the click listener.
 */
public class PhotoView extends uk.co.senab.photoview.PhotoView {

    public PhotoView(Context context) {
        super(context);
        setZoomable(false);
        // The zoom handler takes the touches, so a tap is handed on as a click.
        setOnViewTapListener((view, x, y) -> performClick());
    }

    public void enable() {
        setZoomable(true);
    }
}
