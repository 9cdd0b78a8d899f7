/*
 * Robolectric tests that run the loaders and posters against a GraphStandIn and check how each one
 * reports failure: a token the graph rejects, a check-in search with no results, a request that
 * fails once, no reachable network, and a session that has ended. setUp gives every test a new
 * graph, boots the app through AppHost and authorizes a Facebook object, so each test starts from
 * a valid session. Each test then picks its failure through the graph's expireTokens, failOnce or
 * unreachable switches. It reads the outcome from the return value and the mErr or mNeedToLogOut
 * fields.
 */
package dk.prilemex.smartplaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.io.FileOutputStream;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import standin.AppHost;
import standin.GraphStandIn;

/** The error paths that the loaders and posters check for: a token Facebook no longer takes, an empty result. */
@RunWith(RobolectricTestRunner.class)
public class LoaderErrorsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private GraphStandIn graph;
    private Facebook facebook;

    @Before
    public void setUp() throws Exception {
        // A new graph per test instance, stopped in tearDown, so a failOnce, unreachable or
        // expired-token setting from one test cannot reach the next.
        graph = new GraphStandIn();
        AppHost.boot(app);
        facebook = new Facebook(Util.getAppID(app));
        // The listener ignores every outcome, so the assertion below is the only check that
        // authorization produced a session.
        facebook.authorize(null, new String[] {"offline_access"}, new Facebook.DialogListener() {
            public void onComplete(Bundle values) {
            }

            public void onFacebookError(FacebookError e) {
            }

            public void onError(DialogError e) {
            }

            public void onCancel() {
            }
        });
        // Because the session is valid here, the errors the tests see come from the graph switches
        // and not from a missing token.
        assertTrue(facebook.isSessionValid());
    }

    @After
    public void tearDown() {
        graph.stop();
    }

    @Test
    public void loadersReportATokenThatFacebookNoLongerTakes() {
        // Only PlaceLoader's message text is checked; for the other loaders a non-null mErr or a
        // null result is the sign that the rejected token was noticed.
        graph.expireTokens();
        PlaceLoader placeLoader = new PlaceLoader();
        assertNull(placeLoader.loadPlaces(facebook, AppSession.LAT, AppSession.LON, 1000, app));
        assertTrue(placeLoader.mErr, placeLoader.mErr.contains("Invalid OAuth access token"));

        FriendLoader friendLoader = new FriendLoader(facebook, app);
        assertNull(friendLoader.loadFriends());
        assertTrue(friendLoader.mErr != null);

        FriendUsingAppLoader appUsersLoader = new FriendUsingAppLoader(facebook, app);
        // This call's result is not used, so the failure shows only in mErr.
        appUsersLoader.refreshFriendsUsingApp();
        assertTrue(appUsersLoader.mErr != null);

        // UserLoader is called statically with no error field, so a null user ID is its only sign
        // of failure.
        assertNull(UserLoader.loadCurrentUserID(facebook, app));
    }

    @Test
    public void checkinsFarFromEveryoneAreAnEmptyList() {
        CheckinLoader loader = new CheckinLoader(app);
        // The test expects no check-in within 1000 of these coordinates, and it expects an empty
        // list rather than null, with no error and mNewCheckins left false.
        List<Checkin> checkins = loader.loadCheckins(facebook, 64.1466, -21.9426, 1000, false, app, true);
        assertEquals(0, checkins.size());
        assertNull(loader.mErr);
        assertFalse(loader.mNewCheckins);
    }

    @Test
    public void aFailedAttemptLeavesNoCheckinsBehindForTheRetry() {
        // Bo's check-in is read before the request for Carla's picture fails.
        graph.failOnce = "graph/100003";
        // A count of exactly 3 shows that the retry starts from an empty list; check-ins kept from
        // the failed attempt would raise the count.
        List<Checkin> checkins = new CheckinLoader(app).loadCheckins(facebook, AppSession.LAT, AppSession.LON, 5000, false, app, true);
        assertEquals(3, checkins.size());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void postersOnAPhoneWithoutMobileRadioRetryAndReportNetworkErrors() throws Exception {
        // Removing the mobile network info makes the later network error use the no-mobile-net
        // message checked at the end of this test.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        // An 800×600 PNG at PATH_TO_PHOTO gives postCheckin a photo to upload; native graphics
        // mode lets compress write real image bytes.
        try (FileOutputStream out = new FileOutputStream(PlacesMapActivity.PATH_TO_PHOTO)) {
            Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The check-in fails once and is posted again with the photo that the first attempt uploaded.
        graph.failOnce = "graph/me/checkins";
        CheckinPoster checkinPoster = new CheckinPoster(app);
        // mErr is the assertion message, so a failed post shows the poster's own error.
        assertTrue(checkinPoster.mErr, checkinPoster.postCheckin(facebook, 55.6813, 12.5758, "200006", "Round Tower", "Hi",
                null, PlacesMapActivity.PATH_TO_PHOTO, false, app));
        // One photo in the graph means the retry reused the upload from the first attempt instead
        // of uploading again.
        assertEquals(1, graph.photos.size());

        // With the graph unreachable, the checkout of the check-in just posted (mCheckinID) must
        // fail and report the no-mobile-net message.
        graph.unreachable = true;
        CheckoutPoster checkoutPoster = new CheckoutPoster(app);
        assertFalse(checkoutPoster.postCheckout(facebook, checkinPoster.mCheckinID, "Round Tower", null, app));
        assertTrue(checkoutPoster.mErr, checkoutPoster.mErr.contains(app.getString(R.string.err_unstable_internet_connection_no_mobile_net)));
    }

    @Test
    public void postersReportAnEndedSession() throws Exception {
        CheckinPoster checkinPoster = new CheckinPoster(app);
        // A Facebook object that was never authorized has no session, so postCheckin fails and its
        // error starts with the logged-out text.
        Facebook loggedOut = new Facebook(Util.getAppID(app));
        assertFalse(checkinPoster.postCheckin(loggedOut, 55.6813, 12.5758, "200006", "Round Tower", "Hi", null, null, false, app));
        assertTrue(checkinPoster.mErr.startsWith("It appears that Facebook has logged you out"));

        // addCheckin returns the ID of a check-in by the signed-in user; the token is expired only
        // after that, so only the checkout meets the rejection.
        String checkinId = graph.addCheckin(graph.meId, "200006", "Hi", System.currentTimeMillis(), null);
        graph.expireTokens();
        CheckoutPoster checkoutPoster = new CheckoutPoster(app);
        assertFalse(checkoutPoster.postCheckout(facebook, checkinId, "Round Tower", null, app));
        // A rejected token sets mNeedToLogOut and also stores the logged-out-by-Facebook flag in
        // the "preferences" file, where the app can read it later.
        assertTrue(checkoutPoster.mNeedToLogOut);
        assertTrue(app.getSharedPreferences("preferences", 0).getBoolean("prefs_key_user_logged_out_by_facebook", false));
        // The check-in is still in the graph exactly once, so the failed checkout removed nothing.
        assertEquals(1, graph.checkins().stream().filter(c -> c.optString("id").equals(checkinId)).count());
    }
}
