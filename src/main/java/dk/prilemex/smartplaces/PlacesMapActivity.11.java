package dk.prilemex.smartplaces;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.location.Location;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import com.flurry.android.FlurryAgent;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import java.util.List;
import java.util.Timer;

public class PlacesMapActivity extends MapActivity {
    /**
     * Given in meters; metersToPix converts it at the current latitude.
     */
    public static int mMonitoringRadius = 100;
    CustomImageButton mCheckoutButton;
    CustomImageButton mMoveDownButton;
    TextView mSetLocationTextView;
    private MapView mMapView = null;
    private Paint mPaint = new Paint();
    private Bitmap mCurrentLocationBitmap = null;
    private int mDownX = 0;
    private int mDownY = 0;
    private long mDownTime = 0L;
    private long mDownTimeNormalTouch = 0L;
    private int mNewTimerRadius = 0;
    private Timer mLongClickTimer = null;
    private CheckinZone mGeoTimerClicked = null;
    private CheckinZone mGeoTimerLongPressed = null;
    private boolean mHaveLongPressed = false;
    private boolean mZoneJustCreated = false;
    private float mScreenDensity = 1.0F;
    /**
     * 13 px squared, the movement allowed before a press counts as a drag.
     */
    private float mLongPressMaxDistPow2 = 169.0F;
    private List<Checkin> mCheckinsList = null;
    private GeoPoint mMapCenter = new GeoPoint(0, 0);
    private int mZoomLevel = 0;
    private int mLatitudeSpanE6 = 0;
    private long mLastTimeViewChanged = 0L;
    private AutoCheckinService mGeoTimerService = null;

    class MapOverlay extends Overlay {

        private void drawCheckins(Canvas canvas, MapView mapView) {
            if (mCheckinsList == null) {
                return;
            }
            mPaint.setAlpha(200);
            // The activity's lock is held while the list is walked. Code that writes the list must
            // take the same lock.
            synchronized (PlacesMapActivity.this) {
                // Walking backwards draws earlier checkins last, so they sit on top.
                for (int i = mCheckinsList.size() - 1; i >= 0; i--) {
                    Checkin checkin = mCheckinsList.get(i);
                    if (checkin.mBitmap == null)
                        continue;
                    Point checkinCenter = latLonToPixelPoint(checkin.mPlace.mLat, checkin.mPlace.mLon, mapView.getProjection());
                    // The bitmap is centered horizontally and hangs below the point. The screen
                    // position is stored on the checkin.
                    checkin.mScreenX = checkinCenter.x - (int) (.5 * checkin.mBitmap.getWidth());
                    checkin.mScreenY = checkinCenter.y;
                    canvas.drawBitmap(checkin.mBitmap, checkin.mScreenX, checkin.mScreenY, null);
                    if (mZoomLevel >= 15)
                        drawPlace(checkin.mPlace, canvas, mapView, true, false);
                }
            }
        }

        public void drawMonitoringRadius(Canvas canvas, MapView mapView) {
            // Draw the monitoring radius
            if (mGeoTimerService.mCurrentLocation != null) {
                Point center = latLonToPixelPoint(mGeoTimerService.mCurrentLocation.getLatitude(),
                        mGeoTimerService.mCurrentLocation.getLongitude(), mapView.getProjection());
                int radius = metersToPix(mMonitoringRadius, mapView, mGeoTimerService.mCurrentLocation.getLatitude(), true);
                mPaint.setColor(0xdd404040);
                mPaint.setAlpha(220);
                mPaint.setStrokeWidth(2f * mScreenDensity);
                mPaint.setStyle(Paint.Style.STROKE);
                canvas.drawCircle(center.x, center.y, radius, mPaint);
            }
        }

        private void drawZone(Canvas canvas, int screenX, int screenY, float radius, boolean ls) {
            RadialGradient gradient;
            if (ls)
                gradient = new RadialGradient(screenX, screenY, radius, 0x55bfbfbf, 0x33bfbfbf, Shader.TileMode.CLAMP);
            else
                gradient = new RadialGradient(screenX, screenY, radius, 0x22cc0000, 0x11cc5555, Shader.TileMode.CLAMP);

            Paint p = new Paint();
            p.setShader(gradient);
            // A non-positive radius is reported and clamped to 1 px before drawing.
            if (radius <= 0) {
                FlurryAgent.onStartSession(getApplicationContext(), "FLURRY_API_KEY_PLACEHOLDER");
                FlurryAgent.onError("...", "Draw zone, bad radius: " + radius, "PlacesMapActivity");
                FlurryAgent.onEndSession(getApplicationContext());
                radius = 1;
            }
            canvas.drawCircle(screenX, screenY, radius, p);

            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(2 * mScreenDensity);
            mPaint.setColor(ls ? 0xbbbfbfbf : 0xbbcc0000);
            canvas.drawCircle(screenX, screenY, radius, mPaint);
        }

        public void drawZones(Canvas canvas, MapView mapView) {
            mPaint.setAlpha(90);
            for (CheckinZone geoTimer : mGeoTimerService.mZones) {
                // Draw the zone circle
                Point timerCenter = latLonToPixelPoint(geoTimer.mCenterLat, geoTimer.mCenterLon, mapView.getProjection());

                int radius = metersToPix(geoTimer.mRadius, mapView, geoTimer.mCenterLat, true);
				drawZone(canvas, timerCenter.x, timerCenter.y, radius, geoTimer.mIsLongPressed);

                // Places are drawn only at zoom 15 and above, and their names only above 15.
                if (mZoomLevel >= 15 && geoTimer.mSelectedPlace != null) {
                    // Draw the zone's selected place
                    boolean drawName = mZoomLevel > 15;
                    drawPlace(geoTimer.mSelectedPlace, canvas, mapView, drawName, false);
                }
            }

            // While a long press grows a new zone, a preview is drawn at the press point.
            if (mNewTimerRadius > 0) {
				drawZone(canvas, mDownX, mDownY, mNewTimerRadius, true);
            }
        }

        public void drawCurrentLocation(Canvas canvas, MapView mapView) {
            try {
                if (mGeoTimerService.mCurrentLocation != null) {
                    Point currentLocation = locationToPixelPoint(mGeoTimerService.mCurrentLocation, mMapView.getProjection());

                    // Draw the accuracy circle
                    mPaint.setColor(0xff0000ff);
                    float accuracy = mGeoTimerService.mCurrentLocation.getAccuracy();
                    float accPixRadius = metersToPix(accuracy, mMapView, mGeoTimerService.mCurrentLocation.getLatitude(), true);

                    // The accuracy circle is kept at least 13 dp wide so it stays visible around
                    // the icon.
                    if (accPixRadius < 13 * mScreenDensity) {
                        accPixRadius = 13 * mScreenDensity;
                        if (accPixRadius <= 0) {
                            FlurryAgent.onStartSession(getApplicationContext(), "FLURRY_API_KEY_PLACEHOLDER");
                            FlurryAgent.onError("...", "drawCurrentLoc, bad radius: " + accPixRadius + "/" + mScreenDensity, "PlacesMapActivity");
                            FlurryAgent.onEndSession(getApplicationContext());
                        }
                    }
                    mPaint.setStyle(Paint.Style.FILL);
                    mPaint.setColor(Color.rgb(100, 100, 204));
                    mPaint.setAlpha(30);
                    canvas.drawCircle(currentLocation.x, currentLocation.y, accPixRadius, mPaint);

                    mPaint.setStyle(Paint.Style.STROKE);
                    mPaint.setStrokeWidth(3);
                    mPaint.setAlpha(151);
                    canvas.drawCircle(currentLocation.x, currentLocation.y, accPixRadius, mPaint);

                    // Draw the icon
                    float iconX = (float) (currentLocation.x - .5 * mCurrentLocationBitmap.getWidth()) - .25f;
                    float iconY = (float) (currentLocation.y - .5 * mCurrentLocationBitmap.getHeight()) - .25f;
                    canvas.drawBitmap(mCurrentLocationBitmap, iconX, iconY, null);
                }
            } catch (Exception e) {
                FlurryAgent.onError("default", "Caught exception in drawCurrentLocation: " + e, PlacesMapActivity.class.getName());
            }
        }

        /**
         * Returning true asks the map to redraw right away. This keeps happening while the service
         * or its zones are missing, and stops once the overlay draws itself.
         */
        @Override
        public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
            // if service not set, continue normal drawing
            boolean performSuperDraw = true;
            super.draw(canvas, mapView, shadow);

            if (mGeoTimerService == null || mGeoTimerService.mZones == null) {
                performSuperDraw = true;
            } else {
                // The view counts as changed when the center or zoom differs from the last frame,
                // and the time of that change is recorded.
                if (mMapCenter.getLatitudeE6() != mapView.getMapCenter().getLatitudeE6() ||
                        mMapCenter.getLongitudeE6() != mapView.getMapCenter().getLongitudeE6() || mZoomLevel != mapView.getZoomLevel()) {
                    mLastTimeViewChanged = System.currentTimeMillis();
                }
                mMapCenter = mapView.getMapCenter();
                mZoomLevel = mapView.getZoomLevel();
                mLatitudeSpanE6 = mapView.getLatitudeSpan();
                // The call order sets the layering: radius first, then places, zones, checkins and
                // the tint, with the current location icon always on top.
                try {
                    drawMonitoringRadius(canvas, mapView);
                    drawPlaces(canvas, mapView);
                    drawZones(canvas, mapView);
                    drawCheckins(canvas, mapView);
                    // mSetLocationTextView: Draw a transparent overlay on top of the whole map so we can see that it's not possible at the moment
                    if (mSetLocationTextView.getVisibility() == View.VISIBLE) {
                        mPaint.setStyle(Paint.Style.FILL);
                        mPaint.setColor(0x22cc0000);
                        mPaint.setAlpha(30);
                        canvas.drawRect(0, 0, mapView.getWidth(), mapView.getHeight(), mPaint);
                    }
                    drawCurrentLocation(canvas, mapView);
                } catch (OutOfMemoryError e) {
                    System.gc();
                    FlurryAgent.onError("default", "Caught out-of-mem and called gc() -- hoping to recover.", PlacesMapActivity.class.getName());
                } catch (Exception e) {
                    FlurryAgent.onError("default", "Caught exception while drawing map overlay: " + e.getMessage(), PlacesMapActivity.class.getName());
                }
                performSuperDraw = false;
            }
            return performSuperDraw;
        }

        /**
         * Handles taps and long presses on the map; releasing a long press creates a new zone.
         */
        @Override
        public boolean onTouchEvent(MotionEvent moEv, MapView mapView) {
            // Cleared on every event and set again only on ACTION_DOWN.
            mDownTimeNormalTouch = 0;
            super.onTouchEvent(moEv, mapView);
            if (mGeoTimerService == null || mGeoTimerService.mCurrentLocation == null) {
                return false;
            }
            // Touches are ignored while the move-down button shows or right after a zone was
            // created. Returning false leaves panning to the map.
            if (mMoveDownButton.getVisibility() == View.VISIBLE || mZoneJustCreated) {
                return false;
            }
            int action = moEv.getAction();
            int x = (int) moEv.getX(),
                    y = (int) moEv.getY();
            int diffX = mDownX - x,
                    diffY = mDownY - y;
            // Squared distance is compared with the squared limit to avoid a square root (13 px
            // gives 169). On ACTION_DOWN this still uses the previous press point, but that branch
            // never reads it.
            boolean xyMoved = ((diffX * diffX + diffY * diffY) > mLongPressMaxDistPow2);

            switch (action) {
                case MotionEvent.ACTION_DOWN: {
                    mDownTimeNormalTouch = System.currentTimeMillis();
                    mDownX = x;
                    mDownY = y;
                    mNewTimerRadius = 0;
                    mHaveLongPressed = false;

                    // Find the zone, if any, under the touch point
                    GeoPoint geoPoint = mapView.getProjection().fromPixels(mDownX, mDownY);
                    // E6 values are microdegrees, e.g. 55676000 / 1e6 = 55.676.
                    double lat = (double) (geoPoint.getLatitudeE6()) / 1e6;
                    double lon = (double) (geoPoint.getLongitudeE6()) / 1e6;
                    mGeoTimerLongPressed = null;
                    int size = mGeoTimerService.mZones.size();

                    // Every zone is tested and the last match wins, so when zones overlap the
                    // later one in the list is chosen.
                    for (int i = 0; i < size; i++) {
                        CheckinZone t = mGeoTimerService.mZones.get(i);
                        if (t.withinTimerRadius(lat, lon)) {
                            mGeoTimerLongPressed = t;
                        }
                    }
                    mCheckoutButton.setVisibility(View.GONE);
                }
                    break;

                case MotionEvent.ACTION_UP: {
                    boolean upMove = false;
                    // A live long-click timer on release means a long press was in progress, so
                    // the release creates the zone instead of counting as a tap.
                    if (mLongClickTimer != null) {
                        upMove = true;
                        mLongClickTimer.cancel();
                        mLongClickTimer = null;
                        // create zone
                        mDownTime = 0;
                        // Center
                        GeoPoint centerGeo = mapView.getProjection().fromPixels(mDownX, mDownY);
                        // The radius edge is taken mNewTimerRadius pixels left of the press point.
                        // distanceBetween then turns that pixel span into meters at this latitude
                        // and zoom.
                        GeoPoint radiusBorder = mapView.getProjection().fromPixels(mDownX - mNewTimerRadius, mDownY);
                        double centerLat = (double) centerGeo.getLatitudeE6() / 1e6;
                        double centerLon = (double) centerGeo.getLongitudeE6() / 1e6;
                        double borderLat = (double) radiusBorder.getLatitudeE6() / 1e6;
                        double borderLon = (double) radiusBorder.getLongitudeE6() / 1e6;
                        float[] result = new float[1];
                        Location.distanceBetween(centerLat, centerLon, borderLat, borderLon, result);
                        // A zero pixel radius would give a 0 m zone, so the radius is raised to at
                        // least 5 m.
                        if (result[0] < 5) {
                            result[0] = 5;
                        }
                        CheckinZone newCheckinZone = new CheckinZone(centerLat, centerLon, result[0], mGeoTimerService.mCurrentLocation.getLatitude(), mGeoTimerService.mCurrentLocation.getLongitude());
                        // The zone is added first, then the service is told its settings changed.
                        mGeoTimerService.addZone(newCheckinZone);
                        mGeoTimerService.timerSettingsChanged();
                        mGeoTimerClicked = newCheckinZone;
                        mGeoTimerLongPressed = newCheckinZone;
                        mGeoTimerLongPressed.mIsLongPressed = true;
                        // While this is set, touch handling stops at the top of onTouchEvent.
                        mZoneJustCreated = true;

                        setZoneDimensionsControlVisibility();
                        mNewTimerRadius = 0;
                    }
                    // A tap only counts if the finger stayed within 13 px of the press point, no
                    // long press ran and no zone was just created.
                    if (!xyMoved && !upMove && !mHaveLongPressed) {
                        mapClicked(mDownX, mDownY);
                    }
                }
                    break;

                case MotionEvent.ACTION_MOVE: {
                    // Both times come from the event, so the 700 ms hold is measured from the
                    // original press. The timer starts only once per press.
                    long duration = moEv.getEventTime() - moEv.getDownTime();
                    if (xyMoved) {
                        cancelLongClick();
                    } else if (duration > 700 && mLongClickTimer == null) {
                        initLongPress();
                    }
                }
                    break;

                // A cancelled gesture drops any pending long press without creating a zone.
                case MotionEvent.ACTION_CANCEL:
                    // clean up
                    cancelLongClick();
                    break;
            }
            // allow the map view's event to be processed
            return false;
        }

        private void cancelLongClick() {
            if (mLongClickTimer != null) {
                mLongClickTimer.cancel();
                mLongClickTimer = null;
                mDownTime = 0;
                mNewTimerRadius = 0;
            }
            // Cleared even when no timer was running.
            mHaveLongPressed = false;
        }
    }
}
