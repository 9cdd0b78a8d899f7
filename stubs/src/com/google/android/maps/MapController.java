// Stand-in for the Google Maps v1 add-on (com.google.android.maps): moves and zooms its MapView
// at once (no animation).
package com.google.android.maps;

public class MapController {
    private final MapView mMapView;

    MapController(MapView mapView) {
        mMapView = mapView;
    }

    public void animateTo(GeoPoint point, Runnable whenDone) {
        mMapView.setCenter(point);
        if (whenDone != null) {
            mMapView.post(whenDone);
        }
    }

    public boolean zoomIn() {
        int old = mMapView.getZoomLevel();
        return mMapView.setZoom(old + 1) != old;
    }

    public boolean zoomOut() {
        int old = mMapView.getZoomLevel();
        return mMapView.setZoom(old - 1) != old;
    }

    /** Picks the closest zoom at which both spans fit on the view. */
    public void zoomToSpan(int latSpanE6, int lonSpanE6) {
        int zoom = MapView.MAX_ZOOM;
        while (zoom > MapView.MIN_ZOOM && (mMapView.latitudeSpanAt(zoom) < latSpanE6 || mMapView.longitudeSpanAt(zoom) < lonSpanE6)) {
            zoom--;
        }
        mMapView.setZoom(zoom);
    }
}
