package dk.prilemex.smartplaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.maps.MapView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Checking out of an own check-in that was tapped on the map. */
@RunWith(RobolectricTestRunner.class)
public class CheckoutTest {
    private AppSession session;

    @After
    public void tearDown() {
        session.stop();
    }

    private Checkin ownCheckinAt(String placeName) {
        // Reads from the check-ins the service's notification manager loaded last and takes the
        // first own one at that place; get throws if none is there.
        return session.service.mCheckinNotificationManager.mCheckinLoader.mLastLoadedCheckins.stream()
                .filter(c -> c.mIsLoggedInUser && c.mPlace.mName.equals(placeName)).findFirst().get();
    }

    private static void tap(MapView map, Checkin checkin) {
        long down = SystemClock.uptimeMillis();
        // A down and an up event at the same time, 2 px inside the check-in's screen position,
        // count as a tap on its marker.
        map.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, checkin.mScreenX + 2, checkin.mScreenY + 2, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_UP, checkin.mScreenX + 2, checkin.mScreenY + 2, 0));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void checksOutOfOwnCheckinTappedOnTheMap() throws Exception {
        session = new AppSession(graph -> {
            try {
                graph.addCheckin(graph.meId, "200006", "At the tower", System.currentTimeMillis(), PlacesMapActivity.APP_ID_RELEASE_NORMAL);
                // Posted one minute earlier with no app ID, so the app treats it as made
                // elsewhere.
                graph.addCheckin(graph.meId, "200001", "Made elsewhere", System.currentTimeMillis() - 60000, null);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // The publish permission flag is set before the taps, ahead of the checkout button click.
        session.app.getSharedPreferences("preferences", 0).edit().putBoolean("prefs_key_have_publish_stream", true).commit();
        MapView map = (MapView) session.activity.findViewById(R.id.mapView);
        // Drawing the map once into an off-screen bitmap fills mScreenX and mScreenY for the
        // check-ins.
        map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)));
        // An own check-in made outside the app shows its text and cannot be checked out here.
        tap(map, ownCheckinAt("Central Station Cafe"));
        assertTrue(session.text(R.id.txt).contains("Central Station Cafe"));
        assertEquals(View.GONE, session.activity.findViewById(R.id.checkoutButton).getVisibility());

        Checkin own = ownCheckinAt("Round Tower");
        tap(map, own);
        assertEquals(View.VISIBLE, session.activity.findViewById(R.id.checkoutButton).getVisibility());

        session.activity.findViewById(R.id.checkoutButton).performClick();
        AppSession.waitFor(() -> session.graph.checkins().stream().noneMatch(c -> c.optString("id").equals(own.mID)));
        // The delete goes to an id made of the user id and the check-in id joined by an
        // underscore.
        assertTrue(session.graph.calls.stream().anyMatch(c -> c.startsWith("DELETE graph/" + session.graph.meId + "_" + own.mID)));
    }
}
