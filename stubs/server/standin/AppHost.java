// Stand-in for the parts of the Android host that Robolectric leaves to the test: it creates the
// app's AutoCheckinService as the system would for the activity's bindService, and gives the
// service's location manager a network location provider; and, as Android does for an app that
// targets SDK 12 or lower, runs AsyncTasks in parallel. For the tests and the start only.
package standin;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.SystemClock;

import dk.prilemex.smartplaces.AutoCheckinService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import static org.robolectric.Shadows.shadowOf;

public final class AppHost {
    private AppHost() {
    }

    /**
     * Sets the device's wall clock (Robolectric's, which the app's code reads) to the real time,
     * turns the network location provider on and, for a target SDK of 12 or lower, makes
     * AsyncTasks run in parallel.
     */
    public static void boot(Application app) {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        if (app.getApplicationInfo().targetSdkVersion <= 12) {
            AsyncTask.setDefaultExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    /** Creates the service, as a bind with BIND_AUTO_CREATE does, and hands its binder to whoever binds it. */
    public static ServiceController<AutoCheckinService> startService(Application app) {
        Intent intent = new Intent(app, AutoCheckinService.class);
        ServiceController<AutoCheckinService> controller = Robolectric.buildService(AutoCheckinService.class, intent).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AutoCheckinService.class),
                controller.get().onBind(intent));
        return controller;
    }

    /** Delivers a network fix to the app's location listeners. */
    public static void moveTo(Context ctx, double lat, double lon, float accuracy) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }
}
