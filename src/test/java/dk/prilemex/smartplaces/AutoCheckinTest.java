package dk.prilemex.smartplaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.AppHost;

/** J9: the service checks in after the zone's minimum time, not again before the re-check-in time, and checks out after leaving. */
@RunWith(RobolectricTestRunner.class)
public class AutoCheckinTest extends SessionTest {

    private void staySeconds(long seconds, double lat, double lon) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        AppHost.moveTo(session.app, lat, lon, 30);
    }

    private long ownCheckins() {
        return session.graph.checkins().stream()
                .filter(c -> c.optJSONObject("from").optString("id").equals(session.graph.meId)).count();
    }

    @Test
    public void checksInAfterTheMinimumTimeAndOutAfterLeaving() throws Exception {
        session.app.getSharedPreferences("preferences", 0).edit().putBoolean("prefs_key_custom_time_stats", true).commit();
        Place hall = new Place();
        hall.mID = "200002";
        hall.mName = "City Hall Square";
        hall.mLat = 55.6759;
        hall.mLon = 12.5691;
        CheckinZone zone = new CheckinZone(hall.mLat, hall.mLon, 150, AppSession.LAT, AppSession.LON);
        zone.mSelectedPlace = hall;
        zone.mMessage = "Working at " + CheckinZone.PLACE_NAME;
        zone.mMinTimeAwayBeforeCheckout = 300000L;
        zone.mOnlyDeleteCheckinOnCheckout = false;
        zone.mMessageCheckout = "Left " + CheckinZone.PLACE_NAME;
        session.service.addZone(zone);
        session.service.timerSettingsChanged();

        staySeconds(4 * 60, AppSession.LAT, AppSession.LON);
        Thread.sleep(500);
        assertEquals(0, ownCheckins());
        staySeconds(2 * 60, AppSession.LAT, AppSession.LON);
        AppSession.waitFor(() -> ownCheckins() == 1);
        JSONObject posted = session.graph.checkins().get(0);
        assertEquals("Working at City Hall Square", posted.getString("message"));
        String postedId = posted.getString("id");
        AppSession.waitFor(() -> zone.mNumCheckins == 1 && zone.mLastCheckinIDs.contains(postedId));

        staySeconds(60 * 60, AppSession.LAT, AppSession.LON);
        Thread.sleep(500);
        assertEquals(1, ownCheckins());
        assertTrue(zone.getTime() >= 66 * 60 * 1000);

        staySeconds(60, 55.70, 12.60);
        Thread.sleep(500);
        assertEquals(1, ownCheckins());
        staySeconds(5 * 60, 55.70, 12.60);
        AppSession.waitFor(() -> ownCheckins() == 0);
        AppSession.waitFor(() -> session.graph.feed.stream().anyMatch(p -> "Left City Hall Square".equals(p.get("message"))));
        AppSession.waitFor(() -> zone.mLastCheckinIDs.isEmpty());
    }
}
