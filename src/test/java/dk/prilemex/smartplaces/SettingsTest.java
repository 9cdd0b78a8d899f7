/*
 * A Robolectric test, starting from the signed-in session, that changes the settings dialog's
 * radius, units, sort order and check-in privacy, then checks that they are saved and then used.
 * The radius changes the ticker, sorting by name changes which place comes first, and the chosen
 * friend ends up in the privacy parameter of the posted check-in.
 */
package dk.prilemex.smartplaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The settings dialog's values are saved and used: radius, units, sort and privacy. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends SessionTest {

    @Test
    public void savedSettingsChangeRadiusUnitsSortAndPrivacy() throws Exception {
        // The notifications button opens the settings dialog, the latest dialog shown.
        session.activity.findViewById(R.id.buttonNotifications).performClick();
        Dialog settings = ShadowDialog.getLatestDialog();
        ((Spinner) settings.findViewById(R.id.checkin_radius)).setSelection(0);
        ((CheckBox) settings.findViewById(R.id.distance_in_miles_checkbox)).setChecked(false);
        ((CheckBox) settings.findViewById(R.id.sort_by_name_checkbox)).setChecked(true);
        TextView privacy = (TextView) settings.findViewById(R.id.set_checkin_privacy_textview);
        // The privacy text opens the friend picker, which is polled for because it appears only
        // after loading.
        privacy.performClick();
        AppSession.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.tagged_friends_listview) != null);
        Dialog friends = ShadowDialog.getLatestDialog();
        ((ListView) friends.findViewById(R.id.tagged_friends_listview)).setItemChecked(0, true);
        // Dismissing the picker after checking row 0 writes the chosen friend's name into the
        // privacy text.
        friends.dismiss();
        ShadowLooper.idleMainLooper();
        assertEquals("Bo Nielsen", privacy.getText().toString());
        // Dismissing settings saves them; radius choice 0 gives a monitoring radius of 200.
        settings.dismiss();
        ShadowLooper.idleMainLooper();

        SharedPreferences prefs = session.app.getSharedPreferences("preferences", 0);
        assertFalse(prefs.getBoolean("prefs_key_distance_in_miles", true));
        assertEquals(200, PlacesMapActivity.mMonitoringRadius);
        // With the smaller radius no recent check-ins remain, so the ticker shows the no-check-ins
        // text.
        AppSession.waitFor(() -> session.text(R.id.txt).equals(session.app.getString(R.string.desc_no_recent_checkins)));

        session.activity.findViewById(R.id.checkinButton).performClick();
        ListView places = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.places_listview);
        // Waiting for more than 3 places makes sure the list is loaded before the first row's name
        // is checked against the name sort.
        AppSession.waitFor(() -> places.getAdapter().getCount() > 3);
        View first = places.getAdapter().getView(0, null, places);
        assertEquals("Central Station Cafe", ((TextView) first.findViewById(R.id.place_name_textview)).getText().toString());
        first.findViewById(R.id.checkin_button).performClick();
        // The check-in is read once the graph has stored a privacy parameter; that JSON must allow
        // only friend 100002, picked in the privacy dialog.
        AppSession.waitFor(() -> session.graph.checkins().get(0).optString("privacy").length() > 0);
        JSONObject privacyParam = new JSONObject(session.graph.checkins().get(0).getString("privacy"));
        assertEquals("100002", privacyParam.getString("allow"));
        assertTrue(session.graph.checkins().get(0).getJSONObject("place").getString("name").equals("Central Station Cafe"));
    }
}
