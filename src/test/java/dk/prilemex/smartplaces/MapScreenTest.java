/*
 * Robolectric tests of the map screen, each starting from the signed-in session that SessionTest
 * builds, with the MapView looked up once in setUp. touch and tap send synthetic MotionEvents to
 * the map and run the main looper after each event, so that work posted by the touch is done
 * before the next assertion. drawMap renders the map into a bitmap so that overlays are drawn and
 * pixels can be read. The tests cover centering, dragging, Home, zoom, manual set-location mode,
 * place loading from zoom 16 with a retry, and friends' check-ins in the ticker, the list dialog
 * and on the map.
 */
package dk.prilemex.smartplaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import android.app.Dialog;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import java.time.Duration;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import static org.junit.Assert.assertTrue;

/** The map screen: own location, Home, zoom and set location; nearby places; friends' check-ins in the ticker, the list and on the map. */
@RunWith(RobolectricTestRunner.class)
public class MapScreenTest extends SessionTest {
    private MapView map;

    @Before
    public void setUp() throws Exception {
        map = (MapView) session.activity.findViewById(R.id.mapView);
    }

    /**
     * The caller passes downTime, so DOWN, MOVE and UP events can share one gesture start while
     * each event gets the current time; meta state is 0.
     */
    private void touch(int action, float x, float y, long downTime) {
        map.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    /**
     * DOWN and UP at the same point with the same downTime make a tap rather than a drag.
     */
    private void tap(float x, float y) {
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, x, y, down);
        touch(MotionEvent.ACTION_UP, x, y, down);
    }

    @Test
    public void ownLocationHomeZoomAndSetLocation() {
        GeoPoint center = map.getMapCenter();
        // E6 coordinates are micro-degrees, so dividing by 1e6 gives degrees; the 1e-4 tolerance
        // allows for rounding to whole micro-degrees.
        assertEquals(AppSession.LAT, center.getLatitudeE6() / 1e6, 1e-4);
        assertEquals(AppSession.LON, center.getLongitudeE6() / 1e6, 1e-4);

        long down = SystemClock.uptimeMillis();
        // Dragging from (100,100) to (160,200) moves the center off the start point; Home must
        // then bring the latitude back.
        touch(MotionEvent.ACTION_DOWN, 100, 100, down);
        touch(MotionEvent.ACTION_MOVE, 160, 200, down);
        touch(MotionEvent.ACTION_UP, 160, 200, down);
        assertNotEquals(AppSession.LAT, map.getMapCenter().getLatitudeE6() / 1e6, 1e-4);
        session.activity.findViewById(R.id.buttonHome).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(AppSession.LAT, map.getMapCenter().getLatitudeE6() / 1e6, 1e-4);

        int zoom = map.getZoomLevel();
        ((ViewGroup) session.activity.findViewById(R.id.zoomcontrols)).getChildAt(1).performClick();
        assertEquals(zoom + 1, map.getZoomLevel());

        // Menu item 7 enters set-location mode, which shows setLocationTextView.
        shadowOf(session.activity).clickMenuItem(7);
        assertEquals(View.VISIBLE, session.activity.findViewById(R.id.setLocationTextView).getVisibility());
        tap(map.getWidth() / 2f, map.getHeight() / 4f);
        GeoPoint tapped = map.getProjection().fromPixels(map.getWidth() / 2, map.getHeight() / 4);
        assertEquals(tapped.getLatitudeE6() / 1e6, session.service.mCurrentLocation.getLatitude(), 1e-5);
        assertEquals("Manual", session.service.mCurrentLocation.getProvider());
        // Accepting leaves set-location mode and hides its hint text.
        session.activity.findViewById(R.id.moveAcceptButton).performClick();
        assertEquals(View.GONE, session.activity.findViewById(R.id.setLocationTextView).getVisibility());
    }

    private Bitmap drawMap() {
        // The bitmap matches the map's size, so map pixel coordinates from the projection can
        // index it directly.
        Bitmap bitmap = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
        map.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void nearbyPlacesAreLoadedAndDrawnFromZoom16() throws Exception {
        // The first draw happens at the starting zoom, before place loading is expected to begin
        // at zoom 16.
        drawMap();
        // failOnce makes the first request whose path contains "type=place" fail, so the retry
        // path is exercised.
        session.graph.failOnce = "type=place";
        while (map.getZoomLevel() < 16) {
            ((ViewGroup) session.activity.findViewById(R.id.zoomcontrols)).getChildAt(1).performClick();
        }
        drawMap();
        // idleFor moves Robolectric's clock ahead 2 s so delayed work can run; waitFor then polls
        // until a place search appears in graph.calls.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        AppSession.waitFor(() -> session.graph.calls.stream().anyMatch(c -> c.contains("type=place")));
        // The first search fails and is tried again 3 s later; the map moves meanwhile, and its new view is loaded too.
        GeoPoint cityHallSquare = new GeoPoint(55675900, 12569100);
        map.getController().animateTo(cityHallSquare, null);
        drawMap();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        AppSession.waitFor(() -> session.graph.calls.stream().anyMatch(c -> c.contains("type=place") && c.contains("center=55.6759%2C12.5691")));
        Point cityHall = map.getProjection().toPixels(cityHallSquare, null);
        // The map is redrawn until the pixel at the square's projected position is 0xffbf360c,
        // which shows that a place from the new view was drawn there.
        AppSession.waitFor(() -> drawMap().getPixel(cityHall.x, cityHall.y) == 0xffbf360c);
    }

    @Test
    public void friendsCheckinsInTickerListAndOnTheMap() throws Exception {
        // The ticker's second line names the other friends with recent check-ins.
        assertEquals("Others: Carla Holm, Dennis Berg", session.text(R.id.txt2));

        // Menu item 8 opens the check-ins list dialog; populateItems makes the ListView create its
        // rows, so getChildAt(0) returns a row.
        shadowOf(session.activity).clickMenuItem(8);
        Dialog list = ShadowDialog.getLatestDialog();
        ListView rows = (ListView) list.findViewById(R.id.checkins_listview);
        shadowOf(rows).populateItems();
        assertEquals(3, rows.getAdapter().getCount());
        String first = ((TextView) rows.getChildAt(0).findViewById(R.id.checkin_textview1)).getText().toString();
        assertTrue(first, first.contains("Bo Nielsen"));
        list.dismiss();

        // Drawing the map gives each check-in its mScreenX and mScreenY, and the tap 2 px inside
        // that point selects the check-in.
        map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)));
        Checkin carla = session.service.mCheckinNotificationManager.mCheckinLoader.mLastLoadedCheckins.stream()
                .filter(c -> c.mFriendName.equals("Carla Holm")).findFirst().get();
        assertTrue(carla.mBitmap != null);
        tap(carla.mScreenX + 2, carla.mScreenY + 2);
        assertTrue(session.text(R.id.txt).startsWith("Selection: "));
        assertTrue(session.text(R.id.txt).contains("Carla Holm checked in to Nyhavn Canal Bar"));

        // Reopened after leaving the app and a reload, the list shows the check-ins loaded since.
        session.graph.addCheckin("100006", "200003", "A swim", System.currentTimeMillis(), null);
        // Pausing and resuming triggers a reload; the ticker naming the new friend shows that the
        // added check-in has loaded.
        session.controller.pause().resume();
        AppSession.waitFor(() -> session.text(R.id.txt).contains("Frederik Dahl"));
        shadowOf(session.activity).clickMenuItem(8);
        ListView reloaded = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.checkins_listview);
        // 4 rows: the 3 check-ins from before plus the one added above.
        assertEquals(4, reloaded.getAdapter().getCount());

        // A row that showed a friend's picture, reused for a check-in whose picture did not load, shows none.
        View row = reloaded.getAdapter().getView(0, null, reloaded);
        // getView with no convertView builds row 0, which shows a picture.
        assertNotNull(((ImageView) row.findViewById(R.id.checkin_imageview)).getDrawable());
        ((CheckinArrayAdapter.ViewHolder) reloaded.getAdapter().getView(3, null, reloaded).getTag()).mCheckin.mBitmap = null;
        reloaded.getAdapter().getView(3, row, reloaded);
        assertNull(((ImageView) row.findViewById(R.id.checkin_imageview)).getDrawable());
    }
}
