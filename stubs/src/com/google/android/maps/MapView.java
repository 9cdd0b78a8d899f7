// Stand-in for the Google Maps v1 add-on (com.google.android.maps): a plain map host, not a
// renderer. It paints a plain background with a light grid, draws its overlays over it, hands
// them the touches, pans on drags that no overlay takes, and keeps centre, zoom and the satellite
// flag. Its Projection is a real Web Mercator projection (256 px tiles, world = 256 * 2^zoom px).
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {
    static final int MIN_ZOOM = 1;
    static final int MAX_ZOOM = 21;
    private static final double EARTH_CIRCUMFERENCE_M = 40075016.686;

    private final List<Overlay> mOverlays = new ArrayList<Overlay>();
    private final MapController mController = new MapController(this);
    private final Paint mGridPaint = new Paint();
    private double mCenterLat = 0;
    private double mCenterLon = 0;
    private int mZoom = 15;
    private boolean mSatellite = false;
    private float mLastX, mLastY;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        setClickable(true);
        mGridPaint.setColor(Color.rgb(200, 200, 190));
    }

    public MapView(Context context, String apiKey) {
        // The apiKey is ignored here, whereas the add-on's MapView needs a valid Maps key before
        // it loads any tiles.
        this(context, (AttributeSet) null);
    }

    public MapController getController() {
        return mController;
    }

    public List<Overlay> getOverlays() {
        return mOverlays;
    }

    public GeoPoint getMapCenter() {
        return new GeoPoint((int) Math.round(mCenterLat * 1e6), (int) Math.round(mCenterLon * 1e6));
    }

    public int getZoomLevel() {
        return mZoom;
    }

    public void setSatellite(boolean on) {
        mSatellite = on;
        invalidate();
    }

    /** Microdegrees between the top and the bottom edge. */
    public int getLatitudeSpan() {
        return latitudeSpanAt(mZoom);
    }

    /** Microdegrees between the left and the right edge. */
    public int getLongitudeSpan() {
        return longitudeSpanAt(mZoom);
    }

    public Projection getProjection() {
        return new MercatorProjection(mZoom);
    }

    void setCenter(GeoPoint point) {
        mCenterLat = point.getLatitudeE6() / 1e6;
        mCenterLon = point.getLongitudeE6() / 1e6;
        invalidate();
    }

    int setZoom(int zoom) {
        mZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
        invalidate();
        return mZoom;
    }

    int latitudeSpanAt(int zoom) {
        MercatorProjection p = new MercatorProjection(zoom);
        return Math.abs(p.fromPixels(0, 0).getLatitudeE6() - p.fromPixels(0, getHeight()).getLatitudeE6());
    }

    int longitudeSpanAt(int zoom) {
        return (int) Math.round(getWidth() * 360e6 / worldSize(zoom));
    }

    private static double worldSize(int zoom) {
        return 256.0 * Math.pow(2, zoom);
    }

    private static double worldX(double lon, int zoom) {
        return (lon + 180.0) / 360.0 * worldSize(zoom);
    }

    private static double worldY(double lat, int zoom) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, lat))));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize(zoom);
    }

    private class MercatorProjection implements Projection {
        private final int mZoomLevel;
        private final double mOriginX;
        private final double mOriginY;

        MercatorProjection(int zoom) {
            mZoomLevel = zoom;
            mOriginX = worldX(mCenterLon, zoom) - getWidth() / 2.0;
            mOriginY = worldY(mCenterLat, zoom) - getHeight() / 2.0;
        }

        public Point toPixels(GeoPoint in, Point out) {
            if (out == null) {
                out = new Point();
            }
            out.x = (int) Math.round(worldX(in.getLongitudeE6() / 1e6, mZoomLevel) - mOriginX);
            out.y = (int) Math.round(worldY(in.getLatitudeE6() / 1e6, mZoomLevel) - mOriginY);
            return out;
        }

        public GeoPoint fromPixels(int x, int y) {
            double size = worldSize(mZoomLevel);
            double lon = (x + mOriginX) / size * 360.0 - 180.0;
            double n = Math.PI - 2.0 * Math.PI * (y + mOriginY) / size;
            double lat = Math.toDegrees(Math.atan(Math.sinh(n)));
            return new GeoPoint((int) Math.round(lat * 1e6), (int) Math.round(lon * 1e6));
        }

        public float metersToEquatorPixels(float meters) {
            return (float) (meters * worldSize(mZoomLevel) / EARTH_CIRCUMFERENCE_M);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).layout(0, 0, r - l, b - t);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Satellite mode only swaps the background colour in this stub; the add-on's MapView shows
        // satellite imagery in place of street tiles.
        canvas.drawColor(mSatellite ? Color.rgb(70, 90, 60) : Color.rgb(232, 230, 222));
        for (int x = 0; x < getWidth(); x += 64) {
            canvas.drawLine(x, 0, x, getHeight(), mGridPaint);
        }
        for (int y = 0; y < getHeight(); y += 64) {
            canvas.drawLine(0, y, getWidth(), y, mGridPaint);
        }
        long when = System.currentTimeMillis();
        for (Overlay overlay : new ArrayList<Overlay>(mOverlays)) {
            // Each overlay is drawn once, with shadow false; the add-on's MapView calls draw twice
            // per frame, first with shadow true for the shadow layer, then with false.
            if (overlay.draw(canvas, this, false, when)) {
                postInvalidate();
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        for (int i = mOverlays.size() - 1; i >= 0; i--) {
            if (mOverlays.get(i).onTouchEvent(event, this)) {
                return true;
            }
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = event.getX();
                mLastY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                GeoPoint newCenter = getProjection().fromPixels(
                        (int) (getWidth() / 2 + mLastX - event.getX()), (int) (getHeight() / 2 + mLastY - event.getY()));
                mLastX = event.getX();
                mLastY = event.getY();
                setCenter(newCenter);
                return true;
            default:
                return true;
        }
    }
}
