/*
 * Covers process-level behaviour outside the normal screens. A package-replaced broadcast starts
 * the check-in service only for this app's own package, with the boot extra set. With nobody
 * signed in, the restarted service stops itself. After a full session, logging out stops the
 * service and leaves the home-screen widget asking for a login. The application's
 * uncaught-exception handler logs the crash under the FlurryAgent tag and passes it on to the
 * handler that was installed before.
 */
package dk.prilemex.smartplaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLog;

/** The service comes back after a package update; crashes are reported and passed on. */
@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void packageReplacedRestartsTheServiceOfThisAppOnly() {
        Robolectric.buildService(AutoCheckinService.class).create().destroy();
        Intent other = new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.example.other"));
        new PackageReplacedReceiver().onReceive(app, other);
        // An update of another package must not start any service.
        assertNull(shadowOf(app).getNextStartedService());

        Intent ours = new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + app.getPackageName()));
        new PackageReplacedReceiver().onReceive(app, ours);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(app.getPackageName(), started.getComponent().getPackageName());
        assertEquals(AutoCheckinService.class.getName(), started.getComponent().getClassName());
        // The started intent carries this boolean extra set to true; false is the default when it
        // is missing.
        assertTrue(started.getBooleanExtra("dk.example.geotimer.OnBoot", false));
        // Nobody is signed in: the service stops itself again.
        AutoCheckinService restarted = Robolectric.buildService(AutoCheckinService.class, started).create().startCommand(0, 1).get();
        assertTrue(shadowOf(restarted).isStoppedBySelf());
    }

    @Test
    public void serviceStopsAtLogoutAndTheWidgetAsksForALogin() throws Exception {
        AppSession session = new AppSession();
        try {
            ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
            // The widget is created before logout, so the update that logout triggers reaches it.
            int id = widgets.createWidget(SmartPlacesWidget.class, R.layout.widget);
            assertFalse(shadowOf(session.service).isStoppedBySelf());
            // With a session signed in, the same login button logs out.
            session.activity.findViewById(R.id.login).performClick();
            AppSession.waitFor(() -> session.text(R.id.txt).equals(app.getString(R.string.ticker_logged_out_succesfully)));
            assertTrue(shadowOf(session.service).isStoppedBySelf());
            View widget = widgets.getViewFor(id);
            assertEquals(app.getString(R.string.widget_please_login), ((TextView) widget.findViewById(R.id.widget_textview1)).getText().toString());
            // After logout the widget shows a count of 0 in front of the "more" keyword.
            assertEquals("0 " + app.getString(R.string.kw_more), ((TextView) widget.findViewById(R.id.more_textview)).getText().toString());
        } finally {
            session.stop();
        }
    }

    @Test
    public void uncaughtExceptionsAreReportedAndPassedOn() {
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        final Throwable[] passedOn = new Throwable[1];
        // Installed before onCreate, so the application's handler is expected to wrap it and
        // forward the crash to it.
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> passedOn[0] = ex);
        try {
            ((SmartPlacesApplication) app).onCreate();
            RuntimeException crash = new RuntimeException("boom");
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            assertSame(crash, passedOn[0]);
            assertTrue(ShadowLog.getLogsForTag("FlurryAgent").stream()
                    .anyMatch(log -> log.msg.contains("Uncaught: ") && log.msg.contains("dk.prilemex.smartplaces.LifecycleTest")));
        } finally {
            // Restores the earlier handler even if an assert fails, so later tests in the JVM keep
            // it.
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }
}
