/*
 * Robolectric tests of the notifications that the signed-in session's service posts for new
 * check-ins, failed refreshes, failed checkouts and the ongoing state. fireRefreshAlarm advances
 * the clock by the 15-minute interval chosen through preference index 1, fires the scheduled
 * repeating alarm and runs the main looper, which starts a refresh. Because refreshes finish on
 * other threads, the tests poll with AppSession.waitFor before reading what the
 * NotificationManager shadow holds. Preferences are written to the same "preferences" file the app
 * reads, followed by the service call that makes it reread them.
 */
package dk.prilemex.smartplaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystem;

/** Friends' new check-ins nearby are notified once each at the chosen interval; ongoing and failure notifications. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest extends SessionTest {
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        notifications = (NotificationManager) session.app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Mode 0 is MODE_PRIVATE; this is the file the app keeps its settings in.
     */
    private SharedPreferences prefs() {
        return session.app.getSharedPreferences("preferences", 0);
    }

    private void fireRefreshAlarm() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) session.app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // Asserting the interval first makes a wrongly scheduled alarm fail here: 15 × 60 × 1000 =
        // 900000 ms.
        assertEquals(15 * 60 * 1000, alarm.getIntervalMs());
        // The clock moves forward a full interval before the alarm fires, so time-based checks in
        // the refresh see the time as having passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void newNearbyCheckinsAreNotifiedOnceAtTheChosenInterval() throws Exception {
        // Index 1 gives the 15-minute interval that fireRefreshAlarm expects; sound on and flash
        // off are checked against the notification's defaults and flags below.
        prefs().edit().putInt("prefs_key_checkins_refresh_interval_index", 1).putBoolean("prefs_key_notification_sound", true)
                .putBoolean("prefs_key_notification_flash", false).commit();
        // timerSettingsChanged reschedules the refresh alarm from the new preferences.
        session.service.timerSettingsChanged();
        // The check-in is stamped with Robolectric's clock, which is the clock the app sees, so it
        // counts as new when the alarm fires.
        session.graph.addCheckin("100006", "200004", "Coffee in the garden", ShadowSystem.currentTimeMillis(), null);

        fireRefreshAlarm();
        AppSession.waitFor(() -> shadowOf(notifications).getNotification(PlacesMapActivity.NOTIFICATION_OK_ID) != null);
        Notification notification = shadowOf(notifications).getNotification(PlacesMapActivity.NOTIFICATION_OK_ID);
        assertTrue(notification.tickerText.toString(), notification.tickerText.toString().startsWith("Frederik Dahl checked in to Kings Garden"));
        assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, notification.defaults);
        // Flash off leaves FLAG_SHOW_LIGHTS clear.
        assertEquals(0, notification.flags & Notification.FLAG_SHOW_LIGHTS);

        // The second refresh is awaited by counting check-in searches; the short sleep gives a
        // notification time to be posted, and PREFS_KEY_NUM_NOTIFICATIONS staying at 1 shows the
        // same check-in was not notified twice.
        int searches = (int) session.graph.calls.stream().filter(c -> c.contains("type=checkin")).count();
        fireRefreshAlarm();
        AppSession.waitFor(() -> session.graph.calls.stream().filter(c -> c.contains("type=checkin")).count() > searches);
        Thread.sleep(500);
        assertEquals(1, prefs().getInt(PlacesMapActivity.PREFS_KEY_NUM_NOTIFICATIONS, 0));
    }

    @Test
    public void failedRefreshesAreNotifiedUntilOneSucceeds() throws Exception {
        prefs().edit().putInt("prefs_key_checkins_refresh_interval_index", 1).commit();
        session.service.timerSettingsChanged();
        // A phone without a mobile radio, such as a tablet on Wi-Fi.
        shadowOf((ConnectivityManager) session.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        session.graph.unreachable = true;
        // The first two failed refreshes raise mNumRefreshAttempts to 2 without posting an error
        // notification; only the third one below posts it.
        fireRefreshAlarm();
        fireRefreshAlarm();
        AppSession.waitFor(() -> session.service.mCheckinNotificationManager.mNumRefreshAttempts == 2, 40);
        assertNull(shadowOf(notifications).getNotification(PlacesMapActivity.NOTIFICATION_ERROR_ID));
        fireRefreshAlarm();
        AppSession.waitFor(() -> shadowOf(notifications).getNotification(PlacesMapActivity.NOTIFICATION_ERROR_ID) != null, 20);
        Notification failed = shadowOf(notifications).getNotification(PlacesMapActivity.NOTIFICATION_ERROR_ID);
        assertEquals(session.app.getString(R.string.ticker_refresh_failed), failed.tickerText.toString());
        // The notification text is the loader's mErr itself, which here holds the no-mobile-net
        // message.
        assertEquals(session.service.mCheckinNotificationManager.mCheckinLoader.mErr, String.valueOf(failed.extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertTrue(String.valueOf(failed.extras.getCharSequence(Notification.EXTRA_TEXT)).contains(session.app.getString(R.string.err_unstable_internet_connection_no_mobile_net)));

        session.graph.unreachable = false;
        // After one successful refresh the error notification is removed.
        fireRefreshAlarm();
        AppSession.waitFor(() -> shadowOf(notifications).getNotification(PlacesMapActivity.NOTIFICATION_ERROR_ID) == null);
    }

    @Test
    public void ongoingNotificationCanBeHiddenAndFailuresAreNotifiedAfterTheirWindow() throws Exception {
        // The ongoing notification is posted by default and is removed once the hide preference is
        // set and the service rereads it.
        assertNotNull(shadowOf(notifications).getNotification(PlacesMapActivity.NOTIFICATION_ID));
        prefs().edit().putBoolean("prefs_key_notification_hide_ongoing", true).commit();
        session.service.refreshOngoingNotificationSettings();
        assertNull(shadowOf(notifications).getNotification(PlacesMapActivity.NOTIFICATION_ID));

        // A check-in by the signed-in user, with the token expired afterwards, so every checkout
        // of it fails.
        String checkinId = session.graph.addCheckin(session.graph.meId, "200006", "Hi", ShadowSystem.currentTimeMillis(), null);
        session.graph.expireTokens();
        com.facebook.android.Facebook facebook = new com.facebook.android.Facebook(Util.getAppID(session.app));
        // The Facebook object gets the session saved by SessionStore, so the checkout is sent with
        // the now-rejected token.
        dk.prilemex.smartplaces.facebook.SessionStore.restore(facebook, session.app);
        session.service.mCheckoutPoster.postCheckout(facebook, checkinId, "Round Tower", null, session.app);
        // The first failure posts no error notification.
        assertNull(shadowOf(notifications).getNotification(PlacesMapActivity.NOTIFICATION_ERROR_ID));
        // Four hours later the same failure does post one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(4));
        session.service.mCheckoutPoster.postCheckout(facebook, checkinId, "Round Tower", null, session.app);
        assertNotNull(shadowOf(notifications).getNotification(PlacesMapActivity.NOTIFICATION_ERROR_ID));
    }
}
