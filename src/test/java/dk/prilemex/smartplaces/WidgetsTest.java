/*
 * Tests the home-screen widgets and the widget configuration activity through Robolectric's
 * shadows, using the app, activity and service that SessionTest sets up. Each widget test creates
 * a widget with ShadowAppWidgetManager and then reads or clicks views in the layout the shadow
 * inflates for that widget id. A click is checked through the activity intent it starts. The large
 * widget also needs the services its provider queued to be run by hand, and the test then waits
 * for the fetched picture. The configure test builds AppWidgetConfigure twice with the same
 * intent: once with the preferences as the session leaves them, and once with the beta flag turned
 * off.
 */
package dk.prilemex.smartplaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The widgets, the service that fetches the large widget's picture, and AppWidgetConfigure. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest extends SessionTest {
    /**
     * Intent extra key that both widget tests expect as true on the PlacesMapActivity launch made
     * by a widget's check-in button.
     */
    private static final String OPEN_CHECKIN_DIALOG = "dk.michfaeldavid.geotimer.WidgetOpenCheckinDialogOnLaunch";
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() throws Exception {
        // Shadow of the app's AppWidgetManager; createWidget and getViewFor on it stand in for the
        // launcher that hosts the widgets.
        widgets = shadowOf(AppWidgetManager.getInstance(session.app));
    }

    /** Runs the WidgetUpdateService starts that the widget asked for, as the system would. */
    private void runWidgetUpdateServices() {
        Intent started;
        // Robolectric only records service starts, so this loop drains the queue and builds and
        // starts each WidgetUpdateService itself. It stops when getNextStartedService gives null,
        // and starts of any other service are taken off the queue and dropped.
        while ((started = shadowOf(session.app).getNextStartedService()) != null) {
            if (WidgetUpdateService.class.getName().equals(started.getComponent().getClassName())) {
                // startCommand(0, 1) means no flags and start id 1, as for a first delivery of the
                // intent.
                Robolectric.buildService(WidgetUpdateService.class, started).create().startCommand(0, 1);
            }
        }
    }

    /**
     * The large-widget test waits until the sampled profile pixel is no longer this colour, taking
     * that as the sign that the fetched picture was put in.
     */
    private static final int ANONYMOUS_GRAY = 0xff9e9e9e;

    private static int profileColor(View widget) {
        // Assumes the image view holds a BitmapDrawable; any other drawable makes this cast throw
        // ClassCastException.
        BitmapDrawable picture = (BitmapDrawable) ((ImageView) widget.findViewById(R.id.profile_image_view)).getDrawable();
        // A single pixel near the top-left corner stands for the whole picture.
        return picture.getBitmap().getPixel(1, 1);
    }

    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    /**
     * NATIVE graphics mode gives bitmaps real pixel data, which profileColor reads with getPixel.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void largeWidgetShowsLatestCheckinWithPictureAndOpensCheckin() throws Exception {
        int id = widgets.createWidget(SmartPlacesWidget.class, R.layout.widget);
        // Runs what the provider posted to the main looper, so its service starts are queued
        // before runWidgetUpdateServices drains them.
        ShadowLooper.idleMainLooper();
        runWidgetUpdateServices();
        // The picture arrives from background work, so this polls instead of asserting at once.
        // Calling getViewFor on every poll picks up the layout the widget pushed last.
        AppSession.waitFor(() -> profileColor(widgets.getViewFor(id)) != ANONYMOUS_GRAY);
        View widget = widgets.getViewFor(id);
        // The actual first line is passed as the failure message, so a mismatch shows what was
        // displayed.
        assertTrue(text(widget, R.id.widget_textview1), text(widget, R.id.widget_textview1).endsWith(": Bo Nielsen"));
        assertEquals(session.app.getString(R.string.widget_at) + " Tivoli Gardens", text(widget, R.id.widget_textview2));
        assertEquals("Rides with the kids", text(widget, R.id.widget_textview3));

        widget.findViewById(R.id.button_checkin).performClick();
        // The button's click is read back as the next started activity intent, then checked for
        // its target class and the extra.
        Intent launched = shadowOf(session.app).getNextStartedActivity();
        assertEquals(PlacesMapActivity.class.getName(), launched.getComponent().getClassName());
        assertTrue(launched.getBooleanExtra(OPEN_CHECKIN_DIALOG, false));
    }

    @Test
    public void smallWidgetOpensTheCheckinDialog() throws Exception {
        int id = widgets.createWidget(SmartPlacesWidgetSmall.class, R.layout.widget_small);
        widgets.getViewFor(id).findViewById(R.id.button_checkin_small_widget).performClick();
        Intent launched = shadowOf(session.app).getNextStartedActivity();
        assertTrue(launched.getBooleanExtra(OPEN_CHECKIN_DIALOG, false));

        // setup() runs create, start, resume and visible, so the activity handles the launch
        // intent with the extra as it would on a real widget launch.
        ActivityController<PlacesMapActivity> opened = Robolectric.buildActivity(PlacesMapActivity.class, launched).setup();
        // Waits for a showing dialog that contains places_listview, which marks it as the check-in
        // dialog rather than some other dialog.
        AppSession.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.places_listview) != null);

        // One tap opens it once: a later return to the app does not open it again.
        Dialog checkinDialog = ShadowDialog.getLatestDialog();
        checkinDialog.dismiss();
        // Pause then resume stands for a return to the app with the same launch intent. If the
        // extra were handled again, a second check-in dialog would appear.
        opened.pause().resume();
        // The real sleep lets background work started by resume post its results, and the idle
        // then runs them.
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        // Passes if no newer dialog was shown, or if the newest one lacks places_listview and so
        // is not a check-in dialog.
        assertTrue(ShadowDialog.getLatestDialog() == checkinDialog || ShadowDialog.getLatestDialog().findViewById(R.id.places_listview) == null);
    }

    @Test
    public void configureActivityPlacesWidgetOnlyWithThePremiumFeature() {
        // The widget id 7 only has to come back unchanged in the result intent.
        Intent intent = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7);
        AppWidgetConfigure configure = Robolectric.buildActivity(AppWidgetConfigure.class, intent).setup().get();
        // With the session's preferences unchanged, setup alone gives RESULT_OK, with no user
        // action.
        assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
        assertEquals(7, shadowOf(configure).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));

        // commit() writes synchronously, so the second activity already reads the beta flag as
        // false.
        session.app.getSharedPreferences("preferences", 0).edit().putBoolean("prefs_key_is_beta_user", false).commit();
        AppWidgetConfigure locked = Robolectric.buildActivity(AppWidgetConfigure.class, intent).setup().get();
        assertNotNull(ShadowDialog.getLatestDialog());
        // Dismissing the dialog is what finishes the locked activity. The idle runs the dismiss
        // handling before isFinishing is read.
        ShadowDialog.getLatestDialog().dismiss();
        ShadowLooper.idleMainLooper();
        assertTrue(locked.isFinishing());
        // Under the app-widget contract, RESULT_CANCELED from a configure activity means the
        // widget is not added.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(locked).getResultCode());
    }
}
