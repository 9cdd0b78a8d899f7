package dk.prilemex.smartplaces;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import standin.AppHost;
import standin.GraphStandIn;

/** The app as a returning user starts it: terms accepted, signed in through the Graph stand-in. */
class AppSession {
    static final double LAT = 55.6761, LON = 12.5683;

    final GraphStandIn graph;
    final Application app = RuntimeEnvironment.getApplication();
    final AutoCheckinService service;
    ActivityController<PlacesMapActivity> controller;
    PlacesMapActivity activity;

    AppSession() throws Exception {
        this(graph -> { });
    }

    AppSession(java.util.function.Consumer<GraphStandIn> beforeLogin) throws Exception {
        // Each session is a new process: the app's static state starts over.
        AutoCheckinService.mJustCheckedInPlace = null;
        SmartPlacesWidget.mProfileBitmap = null;
        SmartPlacesWidget.mProfileBitmapURL = null;
        graph = new GraphStandIn();
        beforeLogin.accept(graph);
        app.getSharedPreferences("preferences", 0).edit().putBoolean("prefs_key_disclaimer_not_shown", false)
                .putBoolean("prefs_key_brief_intro_not_shown", false).commit();
        AppHost.boot(app);
        service = AppHost.startService(app).get();
        AppHost.moveTo(app, LAT, LON, 40);
        controller = Robolectric.buildActivity(PlacesMapActivity.class).setup();
        activity = controller.get();
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.login).performClick();
        waitFor(() -> text(R.id.txt).startsWith(app.getString(R.string.kw_latest)));
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        waitFor(condition, 10);
    }

    static void waitFor(BooleanSupplier condition, int seconds) throws InterruptedException {
        // Polls up to seconds * 20 rounds with a 50 ms sleep each, so the default 10 seconds gives
        // 200 rounds. Each round idles the main looper first so posted UI work can run. The assert
        // after the loop fails the test if the condition still does not hold.
        for (int i = 0; i < seconds * 20 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    void stop() {
        graph.stop();
    }
}
