/*
 * Robolectric tests of the upgrade dialog, starting from the signed-in session with the beta flag
 * cleared by setUp. openUpgradeDialog clicks the upgrade button and polls until the latest dialog
 * is the upgrade dialog, since it shows only after its data loads. The first test counts friends
 * using the app before and after three more join, which unlocks a premium feature. The second test
 * checks the upgrade ticker and the beta-user text.
 */
package dk.prilemex.smartplaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The upgrade dialog lists friends using the app; three new ones unlock a premium feature. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest extends SessionTest {

    @Before
    public void setUp() throws Exception {
        // Cleared before each test so that the non-beta unlock text is shown unless a test sets
        // the flag again.
        session.app.getSharedPreferences("preferences", 0).edit().putBoolean("prefs_key_is_beta_user", false).commit();
    }

    private Dialog openUpgradeDialog() throws InterruptedException {
        session.activity.findViewById(R.id.upgradeButton).performClick();
        // The dialog must be showing and contain the score view; otherwise an older dialog could
        // be returned.
        AppSession.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.referral_score_textview) != null);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void referralScoreCountsFriendsWhoJoinedAndUnlocksAFeatureAtThree() throws Exception {
        Dialog first = openUpgradeDialog();
        // The score starts at 0, and the referral text is formatted with 3, the number of friends
        // still needed.
        assertEquals("0", text(first, R.id.referral_score_textview));
        assertTrue(text(first, R.id.referral_textview).startsWith(session.app.getString(R.string.desc_get_friends_onboard1, 3)));
        assertEquals(3, ((ListView) first.findViewById(R.id.friends_using_app_listview)).getAdapter().getCount());
        assertEquals(session.app.getString(R.string.desc_premium_features_unlock), text(first, R.id.unlock_textview));
        first.dismiss();
        ShadowLooper.idleMainLooper();

        // Three more friends start using the app, so the score becomes 3, the thanks text appears,
        // the stored unlock value passes isPremiumFeatureUnlocked, and the list grows from 3 to 6.
        session.graph.useApp("100004");
        session.graph.useApp("100005");
        session.graph.useApp("100007");
        Dialog second = openUpgradeDialog();
        assertEquals("3", text(second, R.id.referral_score_textview));
        assertTrue(text(second, R.id.referral_textview).startsWith(session.app.getString(R.string.desc_thanks_for_spreading)));
        String unlocked = session.app.getSharedPreferences("preferences", 0).getString("prefs_key_unlocked_premium_feature", "");
        assertTrue(PlacesMapActivity.isPremiumFeatureUnlocked(unlocked, session.app));
        assertEquals(6, ((ListView) second.findViewById(R.id.friends_using_app_listview)).getAdapter().getCount());
    }

    @Test
    public void premiumFeaturesAreToldOfInTheTickerAndToBetaUsers() throws Exception {
        // Last shown 4 days ago: 4 × 24 × 3600 × 1000 = 345600000 ms, so a newly built activity
        // shows the upgrade ticker in txt_bottom2.
        session.app.getSharedPreferences("preferences", 0).edit()
                .putLong("prefs_key_last_time_shown_upgrade_ticker", System.currentTimeMillis() - 4 * 24 * 3600 * 1000L).commit();
        PlacesMapActivity reopened = Robolectric.buildActivity(PlacesMapActivity.class).setup().get();
        assertEquals(View.VISIBLE, reopened.findViewById(R.id.txt_bottom2).getVisibility());

        // With the beta flag set, the dialog shows the beta text and hides the normal unlock text.
        session.app.getSharedPreferences("preferences", 0).edit().putBoolean("prefs_key_is_beta_user", true).commit();
        Dialog beta = openUpgradeDialog();
        assertEquals(View.VISIBLE, beta.findViewById(R.id.unlock_textview_beta).getVisibility());
        assertEquals(View.GONE, beta.findViewById(R.id.unlock_textview).getVisibility());
        assertEquals(session.app.getString(R.string.desc_premium_features_beta_user), text(beta, R.id.unlock_textview_beta));
    }
}
