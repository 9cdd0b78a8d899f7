/*
 * Tests check-in zones end to end on the session's map activity and AutoCheckinService. The first
 * test makes a zone with a synthetic long press on the MapView and nudges it with the arrow and
 * radius buttons. It then fills in the zone dialog (place, message with a statistics variable,
 * preview, tabs, target time, excluded days) and checks that dismissing the dialog wrote those
 * values into the zone. The second test adds two zones directly, lets time run in one, resets and
 * deletes them through the Zones list and the numbered confirm dialogs, checks that an accepted
 * move stays and a move left with back is undone, and restarts the service to see what was kept.
 * Every helper idles the main looper after acting, so listeners have run before the next
 * assertion.
 */
package dk.prilemex.smartplaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import java.time.Duration;
import static org.robolectric.Shadows.shadowOf;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystem;

/** Zones made by long press, edited in the zone dialog, chosen, reset and deleted. */
@RunWith(RobolectricTestRunner.class)
public class ZonesTest extends SessionTest {
    private MapView map;

    @Before
    public void setUp() throws Exception {
        map = (MapView) session.activity.findViewById(R.id.mapView);
    }

    /**
     * Clicks a view in the dialog, then runs the posted work so any dialog or change it causes is
     * in place before the next step.
     */
    private void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void longPressCreatesZoneThatTheZoneDialogSetsUp() throws Exception {
        // Set before the zone exists, so the zone dialog is built with the custom time statistics
        // preference on.
        session.app.getSharedPreferences("preferences", 0).edit().putBoolean("prefs_key_custom_time_stats", true).commit();
        // The middle of the map keeps the pressed point and its projection well inside the view.
        int x = map.getWidth() / 2, y = map.getHeight() / 2;
        long down = SystemClock.uptimeMillis();
        // A long press is faked as DOWN, then a MOVE at the same point 800 ms later by event time,
        // then two seconds of main-looper time so any long-press timer fires, and only then UP at
        // 900 ms.
        map.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(down, down + 800, MotionEvent.ACTION_MOVE, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // idleFor advances only the looper clock, so a real sleep lets work on other threads
        // finish as well.
        Thread.sleep(200);
        map.dispatchTouchEvent(MotionEvent.obtain(down, down + 900, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
        // The pressed pixel is turned back into a GeoPoint. Its E6 latitude over 1e6 (for example
        // 55675900 gives 55.6759) must match the new zone's centre to within 1e-6 degrees.
        GeoPoint pressed = map.getProjection().fromPixels(x, y);
        // One long press must add exactly one zone to the service's list.
        assertEquals(1, session.service.mZones.size());
        CheckinZone zone = session.service.mZones.get(0);
        assertEquals(pressed.getLatitudeE6() / 1e6, zone.mCenterLat, 1e-6);

        double lat = zone.mCenterLat;
        float radius = zone.mRadius;
        // One tap on up and one on radius-increase must move the centre north and grow the radius.
        // Only the direction of each change is checked, not the size of the step.
        session.activity.findViewById(R.id.moveUpButton).performClick();
        session.activity.findViewById(R.id.incRadiusButton).performClick();
        assertTrue(zone.mCenterLat > lat);
        assertTrue(zone.mRadius > radius);
        // The right arrow moves the zone 5 pixels on the map, away from the equator too.
        Point before = map.getProjection().toPixels(new GeoPoint((int) (zone.mCenterLat * 1e6), (int) (zone.mCenterLon * 1e6)), null);
        session.activity.findViewById(R.id.moveRightButton).performClick();
        Point after = map.getProjection().toPixels(new GeoPoint((int) (zone.mCenterLat * 1e6), (int) (zone.mCenterLon * 1e6)), null);
        assertEquals(5, after.x - before.x, 1);

        // Accept ends the move and opens the zone dialog, which the following lines read as the
        // latest dialog.
        session.activity.findViewById(R.id.moveAcceptButton).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        Spinner places = (Spinner) dialog.findViewById(R.id.places_spinner);
        // Places arrive from background work, so the test waits until the spinner has more than
        // two entries before picking entry 1.
        AppSession.waitFor(() -> places.getAdapter().getCount() > 2);
        places.setSelection(1);
        // Kept to compare later with the zone's selected place and to look for in the preview.
        String placeName = places.getAdapter().getItem(1).toString();
        EditText message = (EditText) dialog.findViewById(R.id.message_edit_text);
        message.setText("Here at ");
        // Puts the cursor at the end, so the inserted variable follows "Here at ".
        message.setSelection(message.length());
        // The variable button opens a list dialog. performItemClick on row 0 (with no view and id
        // 0) inserts CheckinZone.mStatVars[0] at the cursor.
        click(dialog, R.id.add_stat_variable_button);
        ListView vars = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.tagged_friends_listview);
        vars.performItemClick(null, 0, 0);
        assertEquals("Here at " + CheckinZone.mStatVars[0], message.getText().toString());
        ((CheckBox) dialog.findViewById(R.id.preview_button)).setChecked(true);
        // After the preview box is checked, the preview field must keep the prefix, name the
        // chosen place and contain no '%' character.
        ShadowLooper.idleMainLooper();
        String preview = ((EditText) dialog.findViewById(R.id.message_edit_text_preview)).getText().toString();
        assertTrue(preview, preview.startsWith("Here at ") && preview.contains(placeName) && !preview.contains("%"));

        TextView title = (TextView) dialog.findViewById(R.id.title_textview);
        // Each right-arrow click moves one tab, as the title shows: one click reaches the
        // check-out tab and two more reach the targets tab.
        click(dialog, R.id.right_button);
        assertEquals(session.app.getString(R.string.lbl_tab_checkout), title.getText().toString());
        click(dialog, R.id.right_button);
        click(dialog, R.id.right_button);
        assertEquals(session.app.getString(R.string.lbl_tab_targets), title.getText().toString());
        click(dialog, R.id.set_target_time_button);
        Dialog time = ShadowDialog.getLatestDialog();
        View hours = time.findViewById(R.id.hours_number_picker);
        // Two increments on the hours picker, then a dismiss of the time dialog, must leave the
        // zone with 2 target hours. Dismissing the dialog is what stores the value.
        hours.findViewById(R.id.increment).performClick();
        hours.findViewById(R.id.increment).performClick();
        time.dismiss();
        ShadowLooper.idleMainLooper();
        assertEquals(2, zone.mTargetHours);
        click(dialog, R.id.set_days_button);
        Dialog days = ShadowDialog.getLatestDialog();
        ((ListView) days.findViewById(R.id.tagged_friends_listview)).setItemChecked(2, true);
        days.dismiss();
        ShadowLooper.idleMainLooper();
        // Checking row 2 of the days list and dismissing sets mExcludedDays[2].
        assertTrue(zone.mExcludedDays[2]);
        // A newly built zone must not list Wednesday as excluded after this zone's day 2 was set,
        // which shows that excluded days are not shared between zones.
        String otherZoneDays = new CheckinZone(0, 0, 10, 0, 0).formatExcludedDays(session.app);
        assertFalse(otherZoneDays, otherZoneDays.contains(session.app.getString(R.string.lbl_wednesday)));

        // Dismissing the zone dialog copies the chosen place and the message into the zone.
        dialog.dismiss();
        ShadowLooper.idleMainLooper();
        assertEquals(placeName, zone.mSelectedPlace.mName);
        assertEquals("Here at " + CheckinZone.mStatVars[0], zone.mMessage);
    }

    /**
     * Builds a Place with only id, name and coordinates set; its other fields keep their defaults.
     */
    private static Place place(String id, String name, double lat, double lon) {
        Place place = new Place();
        place.mID = id;
        place.mName = name;
        place.mLat = lat;
        place.mLon = lon;
        return place;
    }

    /**
     * Opens the Zones list from the map screen, taps row index and returns the dialog that tap
     * shows, which is the zone dialog.
     */
    private Dialog open(int index) {
        session.activity.findViewById(R.id.buttonZones).performClick();
        ShadowLooper.idleMainLooper();
        // clickOnItem on the list AlertDialog's shadow acts as a user tap on that row.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(index);
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Opening a zone and closing its dialog at once leaves that zone chosen for the confirm dialog
     * that follows.
     */
    private void choose(int index) {
        open(index).dismiss();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Shows one of the activity's numbered dialogs and presses its positive button; the results
     * for ids 7 and 2 are asserted below.
     */
    private void confirm(int dialogId) {
        session.activity.showDialog(dialogId);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void chosenZonesAreResetAndDeletedAndTheRestAreKept() throws Exception {
        // Both zones go straight into the service, not through a long press, each with a selected
        // place at its own centre.
        CheckinZone hall = new CheckinZone(55.6759, 12.5691, 100, AppSession.LAT, AppSession.LON);
        hall.mSelectedPlace = place("200002", "City Hall Square", 55.6759, 12.5691);
        CheckinZone tower = new CheckinZone(55.6813, 12.5758, 100, AppSession.LAT, AppSession.LON);
        tower.mSelectedPlace = place("200006", "Round Tower", 55.6813, 12.5758);
        session.service.addZone(hall);
        session.service.addZone(tower);
        session.service.timerSettingsChanged();
        // A fix exactly at the hall's centre, stamped with Robolectric's clock, then ten minutes
        // of looper time must leave at least 10 * 60 * 1000 = 600000 ms on the hall.
        hall.phoneLocationChanged(55.6759, 12.5691, ShadowSystem.currentTimeMillis(), false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        assertTrue(hall.getTime() >= 10 * 60 * 1000);

        // The check-out tab's own append box adds the statistics to the check-out message only.
        hall.mMessageCheckout = "Bye";
        // Row 0 is the hall, as the place-name check after choose(0) confirms.
        Dialog dialog = open(0);
        click(dialog, R.id.right_button);
        ((CheckBox) dialog.findViewById(R.id.append_stats_checkbox_checkout)).setChecked(true);
        ((CheckBox) dialog.findViewById(R.id.preview_button_checkout)).setChecked(true);
        // The preview must start with the check-out message, then a newline and the statistics
        // text beginning with "Spent ".
        String preview = ((EditText) dialog.findViewById(R.id.message_edit_text_preview_checkout)).getText().toString();
        assertTrue(preview, preview.startsWith("Bye\nSpent "));
        dialog.dismiss();
        ShadowLooper.idleMainLooper();
        // getFullMessage with false stays empty, so the check-out tab's append box did not change
        // that message.
        assertEquals("", hall.getFullMessage(session.app, false));

        choose(0);
        assertEquals("City Hall Square", hall.mSelectedPlace.mName);
        // With zone 0 chosen, confirming dialog 7 must bring the hall's time under one second,
        // since integer division by 1000 gives 0 only below 1000 ms.
        confirm(7);
        assertEquals(0, hall.getTime() / 1000);

        choose(1);
        // With zone 1 chosen, confirming dialog 2 removes it: one zone is left and it is not the
        // tower.
        confirm(2);
        assertEquals(1, session.service.mZones.size());
        assertFalse(session.service.mZones.contains(tower));

        // A zone moved by long press, an arrow and Accept stays where it was moved to.
        Point center = map.getProjection().toPixels(new GeoPoint(55675900, 12569100), null);
        long down = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, center.x, center.y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(down, down + 800, MotionEvent.ACTION_MOVE, center.x, center.y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(down, down + 900, MotionEvent.ACTION_UP, center.x, center.y, 0));
        session.activity.findViewById(R.id.moveUpButton).performClick();
        session.activity.findViewById(R.id.moveAcceptButton).performClick();
        // Read after Accept: the move up must have raised the latitude above the original 55.6759.
        double movedLat = hall.mCenterLat;
        assertTrue(movedLat > 55.6759);
        // Moved and resized once more, then cancelled with back, it is where it was.
        float radius = hall.mRadius;
        // Rounded rather than truncated, so the press lands on the moved centre's pixel.
        Point moved = map.getProjection().toPixels(new GeoPoint((int) Math.round(movedLat * 1e6), 12569100), null);
        map.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, moved.x, moved.y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(down, down + 800, MotionEvent.ACTION_MOVE, moved.x, moved.y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(down, down + 900, MotionEvent.ACTION_UP, moved.x, moved.y, 0));
        session.activity.findViewById(R.id.moveUpButton).performClick();
        session.activity.findViewById(R.id.incRadiusButton).performClick();
        // Back during a move must put the centre and radius back to their values from the last
        // Accept and hide the Accept button.
        session.activity.onBackPressed();
        assertEquals(movedLat, hall.mCenterLat, 1e-9);
        assertEquals(radius, hall.mRadius, 0);
        assertEquals(View.GONE, session.activity.findViewById(R.id.moveAcceptButton).getVisibility());

        // A second service built with AppHost.startService must come up with only the kept zone,
        // its place and its accepted latitude, not the one left with back.
        AutoCheckinService restarted = standin.AppHost.startService(session.app).get();
        assertEquals(1, restarted.mZones.size());
        assertEquals("City Hall Square", restarted.mZones.get(0).mSelectedPlace.mName);
        assertEquals(movedLat, restarted.mZones.get(0).mCenterLat, 1e-9);
    }
}
