package dk.prilemex.smartplaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Zones exported to the cloud stand-in come back by their ticket; the menu needs the key. */
@RunWith(RobolectricTestRunner.class)
public class ExportImportTest extends SessionTest {

    private String runAndReadMessage(String method, Object... args) throws Exception {
        Class<?>[] types = new Class<?>[args.length];
        for (int i = 0; i < args.length; i++) {
            // Parameter types come from the arguments' runtime classes, so only methods declared
            // with exactly those types are found; a String ticket works.
            types[i] = args[i].getClass();
        }
        Method m = PlacesMapActivity.class.getDeclaredMethod(method, types);
        m.setAccessible(true);
        Dialog before = ShadowDialog.getLatestDialog();
        m.invoke(session.activity, args);
        // A ProgressDialog is also an AlertDialog, so it is excluded to wait past the progress
        // display to the result.
        AppSession.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog)
                && ShadowDialog.getLatestDialog() != before
                && ShadowDialog.getLatestDialog().isShowing());
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    @Test
    public void exportedZonesAreImportedByTicket() throws Exception {
        session.activity.openOptionsMenu();
        assertNotNull(shadowOf(session.activity).getOptionsMenu().findItem(7));
        // The menu must offer item 7 but not item 10.
        assertNull(shadowOf(session.activity).getOptionsMenu().findItem(10));

        CheckinZone zone = new CheckinZone(55.6813, 12.5758, 80, AppSession.LAT, AppSession.LON);
        zone.mMessage = "Up the tower";
        zone.mSelectedPlace = new Place();
        zone.mSelectedPlace.mName = "Round Tower";
        // Set before export so the zone carries a non-null excluded-days array through
        // serialisation.
        zone.mExcludedDays = new boolean[7];
        zone.mLastCheckinIDs.add("900100");
        session.service.addZone(zone);
        String exported = runAndReadMessage("exportZones");
        String prefix = session.app.getString(R.string.desc_exported) + " ";
        assertTrue(exported, exported.startsWith(prefix));
        String ticket = exported.substring(prefix.length());

        // Emptied so the assertions below can only pass through the import.
        session.service.mZones.clear();
        assertEquals(session.app.getString(R.string.desc_imported), runAndReadMessage("importZones", ticket));
        assertEquals(1, session.service.mZones.size());
        assertEquals("Up the tower", session.service.mZones.get(0).mMessage);
        assertEquals("Round Tower", session.service.mZones.get(0).mSelectedPlace.mName);
        assertEquals("900100", session.service.mZones.get(0).mLastCheckinIDs.get(0));
        // The import must fetch the zones with the same ticket that was returned at export.
        assertTrue(session.graph.calls.stream().anyMatch(c -> c.equals("GET cloud/zones?id=" + ticket)));
    }

    @Test
    public void aZoneFileHoldingOtherObjectsIsRefused() throws Exception {
        CheckinZone zone = new CheckinZone(55.6813, 12.5758, 80, AppSession.LAT, AppSession.LON);
        session.service.addZone(zone);
        ArrayList<Object> notZones = new ArrayList<Object>();
        notZones.add(new Date());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(notZones);
        }
        String ticket = Util.postZonesToAppEngine(bytes.toByteArray());

        assertEquals(session.app.getString(R.string.desc_import_failed), runAndReadMessage("importZones", ticket));
        assertEquals(1, session.service.mZones.size());
        // assertSame shows the original zone object itself is still the only entry, not a copy.
        assertSame(zone, session.service.mZones.get(0));
    }
}
