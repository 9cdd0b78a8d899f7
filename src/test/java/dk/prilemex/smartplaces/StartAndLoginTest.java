/*
 * Robolectric tests of the app's start before login and of logging in and out through a
 * GraphStandIn. The first test starts without an accepted disclaimer and accepts the terms dialog.
 * The second marks the disclaimer as accepted, starts the service, sets a location and presses the
 * same login button twice, once to log in and once to log out. Because login and logout finish
 * asynchronously, waitFor polls the ticker text, and SessionStore.restore on a fresh Facebook
 * object shows whether a session was saved or cleared.
 */
package dk.prilemex.smartplaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import com.facebook.android.Facebook;

import dk.prilemex.smartplaces.facebook.SessionStore;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.AppHost;
import standin.GraphStandIn;

/** The first start with its terms, and logging in and out through the Graph stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StartAndLoginTest {
    private GraphStandIn graph;
    private Application app;

    @Before
    public void setUp() throws Exception {
        graph = new GraphStandIn();
        app = RuntimeEnvironment.getApplication();
        AppHost.boot(app);
    }

    @After
    public void tearDown() {
        graph.stop();
    }

    /**
     * Up to 200 rounds of running the main looper and sleeping 50 ms, about 10 s; a condition
     * still false then fails the assertion.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static String text(PlacesMapActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void firstStartShowsLoggedOutScreenAndTermsThatCanBeAccepted() {
        // setup() takes the activity through create, start and resume, and the idle runs whatever
        // it posted.
        PlacesMapActivity activity = Robolectric.buildActivity(PlacesMapActivity.class).setup().get();
        ShadowLooper.idleMainLooper();

        assertEquals(app.getString(R.string.ticker_welcome_please_login), text(activity, R.id.txt));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.mapView).getVisibility());
        AlertDialog terms = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.lbl_terms_of_use), shadowOf(terms).getTitle());

        // Accepting the terms clears both the disclaimer flag and the beta-user flag.
        terms.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        SharedPreferences prefs = app.getSharedPreferences("preferences", 0);
        assertFalse(prefs.getBoolean("prefs_key_disclaimer_not_shown", true));
        assertFalse(prefs.getBoolean("prefs_key_is_beta_user", true));
    }

    @Test
    public void logsInThroughTheStandInAndOutAgain() throws Exception {
        // The disclaimer counts as accepted, so no terms dialog comes up.
        app.getSharedPreferences("preferences", 0).edit().putBoolean("prefs_key_disclaimer_not_shown", false).commit();
        AppHost.startService(app);
        AppHost.moveTo(app, 55.6761, 12.5683, 40);
        final PlacesMapActivity activity = Robolectric.buildActivity(PlacesMapActivity.class).setup().get();
        ShadowLooper.idleMainLooper();

        // The first click logs in; the ticker then begins with the "latest" keyword and names a
        // friend's check-in.
        activity.findViewById(R.id.login).performClick();
        waitFor(() -> text(activity, R.id.txt).startsWith(app.getString(R.string.kw_latest)));
        assertTrue(text(activity, R.id.txt).contains("Bo Nielsen checked in to Tivoli Gardens"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mapView).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.checkinButton).getVisibility());
        // A new Facebook object restored from SessionStore shows the session was saved.
        Facebook stored = new Facebook(Util.getAppID(app));
        assertTrue(SessionStore.restore(stored, app));

        // The same button now logs out: the ticker confirms it, the permission is revoked on the
        // graph and the saved session is gone.
        activity.findViewById(R.id.login).performClick();
        waitFor(() -> text(activity, R.id.txt).equals(app.getString(R.string.ticker_logged_out_succesfully)));
        assertTrue(graph.calls.stream().anyMatch(c -> c.contains("method/auth.revokeExtendedPermission")));
        assertFalse(SessionStore.restore(stored, app));
        assertEquals(View.GONE, activity.findViewById(R.id.mapView).getVisibility());
    }
}
