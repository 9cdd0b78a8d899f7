package dk.prilemex.smartplaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.view.View;
import android.widget.RadioButton;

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

/** The other dialogs open with their texts; a failed login offers the feedback form. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private PlacesMapActivity activity;
    private GraphStandIn graph;

    @Before
    public void setUp() throws Exception {
        graph = new GraphStandIn();
        AppHost.boot(app);
        app.getSharedPreferences("preferences", 0).edit().putBoolean("prefs_key_disclaimer_not_shown", false).commit();
        activity = Robolectric.buildActivity(PlacesMapActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
    }

    @After
    public void tearDown() {
        graph.stop();
    }

    @Test
    public void dialogsOpenWithTheirTexts() {
        // ids and titles are paired by index; a title of 0 means only the message is checked for
        // that dialog.
        int[] ids = {13, 14, 18, 20, 21, 26, 27, 28};
        int[] titles = {R.string.lbl_rate, R.string.kw_welcome, 0, R.string.lbl_terms_of_use, 0,
                R.string.lbl_thanks_for_upgrading, R.string.lbl_rate_premium, 0};
        for (int i = 0; i < ids.length; i++) {
            activity.showDialog(ids[i]);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue("dialog " + ids[i], dialog.isShowing());
            assertTrue("dialog " + ids[i], shadowOf(dialog).getMessage().length() > 0);
            if (titles[i] != 0) {
                // The title only has to start with the string, so extra text after it is allowed.
                assertTrue("dialog " + ids[i], shadowOf(dialog).getTitle().toString().startsWith(app.getString(titles[i])));
            }
            dialog.dismiss();
            // Idling after each dismiss lets the dismissal finish before the next dialog is shown.
            ShadowLooper.idleMainLooper();
        }
        // This dialog has its own layout, so it is checked by its two buttons and not by message
        // and title.
        activity.showDialog(15);
        Dialog help = ShadowDialog.getLatestDialog();
        assertNotNull(help.findViewById(R.id.video_button));
        assertNotNull(help.findViewById(R.id.support_button));
    }

    @Test
    public void failedLoginShowsDialogAndFeedbackForm() {
        graph.stop();
        activity.findViewById(R.id.login).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog failed = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.lbl_login_problems), shadowOf(failed).getTitle().toString());
        assertTrue(shadowOf(failed).getMessage().toString().startsWith(app.getString(R.string.desc_the_login_was_cancelled)));

        failed.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_cancelled_questions_layout).getVisibility());
        ((RadioButton) activity.findViewById(R.id.error_occurred_option)).setChecked(true);
        activity.findViewById(R.id.submit_button).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.thank_you_textview).getVisibility());
    }

    @Test
    public void missingLocationShowsTheServiceErrorDialog() throws Exception {
        // The service is started but no position is ever set through AppHost.moveTo, unlike in
        // AppSession.
        AppHost.startService(app);
        activity.findViewById(R.id.login).performClick();
        AppSession.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.lbl_err_location_unavailable), shadowOf(error).getTitle().toString());
        assertEquals(app.getString(R.string.desc_err_location_unavailable), shadowOf(error).getMessage().toString());
    }
}
