package dk.prilemex.smartplaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.CheckBox;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.AppHost;

/** The service checks in after the zone's minimum time, not again before the re-check-in time, and checks out after leaving. */
@RunWith(RobolectricTestRunner.class)
public class AutoCheckinTest extends SessionTest {

    private void staySeconds(long seconds, double lat, double lon) {
        // Moves the main looper's clock forward and runs every task due in that span, so the
        // service's timers see the time pass. The new position, with 30 m accuracy, is reported
        // only after the wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        AppHost.moveTo(session.app, lat, lon, 30);
    }

    /** A zone around City Hall Square that checks out 5 minutes after leaving, with a message. */
    private static CheckinZone hallZone(boolean withPlace, String checkoutMessage) {
        Place hall = new Place();
        hall.mID = "200002";
        hall.mName = "City Hall Square";
        hall.mLat = 55.6759;
        hall.mLon = 12.5691;
        // Zone of radius 150 centred on the square, with the session position passed as the second
        // coordinate pair.
        CheckinZone zone = new CheckinZone(hall.mLat, hall.mLon, 150, AppSession.LAT, AppSession.LON);
        zone.mSelectedPlace = withPlace ? hall : null;
        // 300000 ms is 5 minutes away from the zone before checkout runs.
        zone.mMinTimeAwayBeforeCheckout = 300000L;
        zone.mOnlyDeleteCheckinOnCheckout = false;
        zone.mMessageCheckout = checkoutMessage;
        return zone;
    }

    private long feedPosts(String message) {
        // Counts feed posts whose message equals the given text exactly.
        return session.graph.feed.stream().filter(p -> message.equals(p.get("message"))).count();
    }

    private long ownCheckins() {
        return session.graph.checkins().stream()
                .filter(c -> c.optJSONObject("from").optString("id").equals(session.graph.meId)).count();
    }

    @Test
    public void checksInAfterTheMinimumTimeAndOutAfterLeaving() throws Exception {
        session.app.getSharedPreferences("preferences", 0).edit().putBoolean("prefs_key_custom_time_stats", true).commit();
        CheckinZone zone = hallZone(true, "Left " + CheckinZone.PLACE_NAME);
        zone.minTimeBeforeRecheckin = Long.MAX_VALUE; // check in again after: Never
        zone.mMessage = "Working at " + CheckinZone.PLACE_NAME;
        session.service.addZone(zone);
        session.service.timerSettingsChanged();

        staySeconds(4 * 60, AppSession.LAT, AppSession.LON);
        // Gives background Graph calls time to finish, so a premature check-in would be counted by
        // the next assert.
        Thread.sleep(500);
        assertEquals(0, ownCheckins());
        staySeconds(2 * 60, AppSession.LAT, AppSession.LON);
        // 4 + 2 minutes inside the zone is enough for the first check-in.
        AppSession.waitFor(() -> ownCheckins() == 1);
        JSONObject posted = session.graph.checkins().get(0);
        assertEquals("Working at City Hall Square", posted.getString("message"));
        String postedId = posted.getString("id");
        // The zone records the posted id, which checkout later uses to delete it.
        AppSession.waitFor(() -> zone.mNumCheckins == 1 && zone.mLastCheckinIDs.contains(postedId));

        staySeconds(60 * 60, AppSession.LAT, AppSession.LON);
        Thread.sleep(500);
        assertEquals(1, ownCheckins());
        // 4 + 2 + 60 minutes is 66 minutes spent inside, and the zone's time must cover all of it.
        assertTrue(zone.getTime() >= 66 * 60 * 1000);

        staySeconds(60, 55.70, 12.60);
        Thread.sleep(500);
        // One minute away is under the zone's 5 minutes, so the check-in stays.
        assertEquals(1, ownCheckins());
        staySeconds(5 * 60, 55.70, 12.60);
        // After 1 + 5 minutes away, checkout deletes the check-in, posts the message with the
        // place name filled in, and empties the zone's recorded ids.
        AppSession.waitFor(() -> ownCheckins() == 0);
        AppSession.waitFor(() -> feedPosts("Left City Hall Square") == 1);
        AppSession.waitFor(() -> zone.mLastCheckinIDs.isEmpty());
    }

    @Test
    public void eachStayIsCheckedOutByItsOwnConditionWithAllItsCheckins() throws Exception {
        session.app.getSharedPreferences("preferences", 0).edit().putBoolean("prefs_key_custom_time_stats", true).commit();
        // Checked in twice in one stay (re-check-in after an hour); deletes and posts.
        CheckinZone checkedIn = hallZone(true, "Left after check-ins");
        checkedIn.minTimeBeforeRecheckin = 3600000L;
        // No place, so no check-in: condition "10 minutes in zone", action "post message".
        CheckinZone timed = hallZone(false, "Left after ten minutes");
        timed.mMinTimeInsideBeforeCheckout = 600000L;
        timed.mOnlyPostMessageOnCheckout = true;
        session.service.addZone(checkedIn);
        session.service.addZone(timed);
        session.service.timerSettingsChanged();

        staySeconds(6 * 60, AppSession.LAT, AppSession.LON);
        // The 6-minute stay gives the first check-in.
        AppSession.waitFor(() -> ownCheckins() == 1);
        staySeconds(61 * 60, AppSession.LAT, AppSession.LON);
        // At 6 + 61 = 67 minutes the one-hour re-check-in time has passed, so a second check-in
        // follows in the same stay.
        AppSession.waitFor(() -> ownCheckins() == 2);
        staySeconds(60, 55.70, 12.60);
        staySeconds(5 * 60, 55.70, 12.60);
        // Both check-ins from the stay are deleted together, and the timed zone posts because its
        // 10 minutes inside were reached.
        AppSession.waitFor(() -> ownCheckins() == 0 && feedPosts("Left after check-ins") == 1 && feedPosts("Left after ten minutes") == 1);

        // A short visit after the long one meets neither condition.
        staySeconds(60, AppSession.LAT, AppSession.LON);
        staySeconds(3 * 60, AppSession.LAT, AppSession.LON);
        staySeconds(60, 55.70, 12.60);
        staySeconds(5 * 60, 55.70, 12.60);
        Thread.sleep(1000);
        // The second visit lasts 1 + 3 = 4 minutes, under the timed zone's 10, so each message is
        // still posted only once.
        assertEquals(1, feedPosts("Left after ten minutes"));
        assertEquals(1, feedPosts("Left after check-ins"));
    }

    @Test
    public void followsGpsOnceTheSettingsAllowIt() throws Exception {
        LocationManager locations = (LocationManager) session.app.getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider must be enabled on the shadow before the settings dialog allows the
        // service to use it.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        session.activity.findViewById(R.id.buttonNotifications).performClick();
        Dialog settings = ShadowDialog.getLatestDialog();
        ((CheckBox) settings.findViewById(R.id.allow_gps_checkbox)).setChecked(true);
        settings.dismiss();
        ShadowLooper.idleMainLooper();

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(55.6759);
        fix.setLongitude(12.5691);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // The fix is at the square with 5 m accuracy and the current wall and elapsed-realtime
        // times.
        shadowOf(locations).simulateLocation(fix);
        ShadowLooper.idleMainLooper();
        assertEquals(LocationManager.GPS_PROVIDER, session.service.mCurrentLocation.getProvider());
    }
}
