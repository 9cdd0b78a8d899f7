package dk.prilemex.smartplaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ListView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Manual check-in with search, tagged friend, message and photo; then the place is a favourite. */
@RunWith(RobolectricTestRunner.class)
public class CheckinTest extends SessionTest {

    private static String name(ListView list, int position) {
        // Builds the row straight from the adapter, so it needs no laid-out children.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.place_name_textview)).getText().toString().trim();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void checksInWithSearchTagMessageAndPhoto() throws Exception {
        // Both the photo permission flag and the file at PATH_TO_PHOTO are in place before the
        // activity is told a photo was taken.
        session.app.getSharedPreferences("preferences", 0).edit().putBoolean("prefs_key_have_user_photos_perm", true).commit();
        try (FileOutputStream out = new FileOutputStream(PlacesMapActivity.PATH_TO_PHOTO)) {
            Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        session.activity.onActivityResult(PlacesMapActivity.TAKE_PHOTO_REQUEST_CODE, Activity.RESULT_OK, null);

        session.activity.findViewById(R.id.checkinButton).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView places = (ListView) dialog.findViewById(R.id.places_listview);
        // Waits until more than three places have loaded before reading the first row.
        AppSession.waitFor(() -> places.getAdapter().getCount() > 3);
        assertEquals("City Hall Square", name(places, 0));

        dialog.findViewById(R.id.show_search_textview_button).performClick();
        ((EditText) dialog.findViewById(R.id.search_edit_text)).setText("round");
        // Advancing the clock one second lets search work posted with a delay run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AppSession.waitFor(() -> places.getAdapter().getCount() == 1 && name(places, 0).equals("Round Tower"));

        dialog.findViewById(R.id.set_tagged_friends_layout).performClick();
        AppSession.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.tagged_friends_listview) != null);
        Dialog tags = ShadowDialog.getLatestDialog();
        ((ListView) tags.findViewById(R.id.tagged_friends_listview)).setItemChecked(0, true);
        tags.dismiss();
        ((EditText) dialog.findViewById(R.id.message_edit_text)).setText("Great view");

        // The ListView has no child views until the shadow lays out its items, so getChildAt(0)
        // needs this call.
        shadowOf(places).populateItems();
        places.getChildAt(0).findViewById(R.id.checkin_button).performClick();
        AppSession.waitFor(() -> session.text(R.id.txt).contains("You checked in to Round Tower"));
        JSONObject posted = session.graph.checkins().get(0);
        assertEquals(session.graph.meId, posted.getJSONObject("from").getString("id"));
        assertEquals("Great view", posted.getString("message"));
        assertEquals("100002", posted.getString("tags"));
        assertTrue(posted.getString("link").startsWith(session.graph.baseUrl()));
        assertEquals(1, session.graph.photos.size());

        session.activity.findViewById(R.id.checkinButton).performClick();
        ListView again = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.places_listview);
        AppSession.waitFor(() -> again.getAdapter().getCount() > 3);
        int favourites = 0;
        // Counts every row with a visible favourite icon; each one must be Round Tower and there
        // must be exactly one.
        for (int i = 0; i < again.getAdapter().getCount(); i++) {
            View row = again.getAdapter().getView(i, null, again);
            if (row.findViewById(R.id.favourite_image).getVisibility() == View.VISIBLE) {
                favourites++;
                assertEquals("Round Tower", name(again, i));
            }
        }
        assertEquals(1, favourites);
    }
}
