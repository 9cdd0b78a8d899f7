// Stand-in for the Google Maps v1 add-on (com.google.android.maps): something drawn on the map
// that may take its touches.
package com.google.android.maps;

import android.graphics.Canvas;
import android.view.MotionEvent;

public abstract class Overlay {
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    }

    /** Returns true when the overlay wants to be drawn again soon. */
    public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
        draw(canvas, mapView, shadow);
        return false;
    }

    /** Returns true when the overlay has handled the touch and the map must not pan. */
    public boolean onTouchEvent(MotionEvent event, MapView mapView) {
        return false;
    }
}
