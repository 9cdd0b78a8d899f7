/*
 * Builds RestartActivity with only create() and checks that it has already finished with result
 * code 1231230908.
 */
package dk.prilemex.smartplaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class RestartActivityTest {
    @Test
    public void finishesAtOnceWithItsResultCode() {
        // Since only onCreate has run, both the finishing and the result code set through
        // setResult must come from it.
        RestartActivity activity = Robolectric.buildActivity(RestartActivity.class).create().get();
        ShadowActivity shadow = Shadows.shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(1231230908, shadow.getResultCode());
    }
}
