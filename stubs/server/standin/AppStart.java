// The start of the app for a person to look at: PlacesMapActivity launched under Robolectric (the
// Android host here) with the Graph stand-in in the same JVM. Run through Start.main; it prints
// the status lines and saves the screen as a PNG. Not a test: surefire does not pick it up.
package standin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import dk.prilemex.smartplaces.PlacesMapActivity;
import dk.prilemex.smartplaces.R;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        GraphStandIn graph = new GraphStandIn();
        Application app = RuntimeEnvironment.getApplication();
        AppHost.boot(app);
        AppHost.startService(app);
        AppHost.moveTo(app, Double.parseDouble(System.getProperty("start.lat", "55.6761")),
                Double.parseDouble(System.getProperty("start.lon", "12.5683")), 40);
        PlacesMapActivity activity = Robolectric.buildActivity(PlacesMapActivity.class).setup().get();
        settle();
        if (Boolean.getBoolean("start.login")) {
            dismissDialog(AlertDialog.BUTTON_POSITIVE);
            activity.findViewById(R.id.login).performClick();
            settle();
        }
        print(activity, "status", R.id.txt);
        print(activity, "status 2", R.id.txt2);
        print(activity, "bottom", R.id.txt_bottom);
        print(activity, "bottom 2", R.id.txt_bottom2);
        print(activity, "error", R.id.txt_bottom_error);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog instanceof AlertDialog) {
            System.out.println("dialog: " + shadowOf((AlertDialog) dialog).getTitle() + " | " + shadowOf((AlertDialog) dialog).getMessage());
        }
        String png = System.getProperty("start.png", "target/screen.png");
        saveScreen(activity, png);
        System.out.println("screen saved to " + png);
        graph.stop();
    }

    /** Lets the app's background work (network calls to the stand-in) finish. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
    }

    private static void dismissDialog(int button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog && dialog.isShowing()) {
            ((AlertDialog) dialog).getButton(button).performClick();
            ShadowLooper.idleMainLooper();
        }
    }

    private static void print(Activity activity, String label, int id) {
        TextView view = activity.findViewById(id);
        if (view.getVisibility() == View.VISIBLE && view.getText().length() > 0) {
            System.out.println(label + ": " + view.getText());
        }
    }

    private static void saveScreen(Activity activity, String path) throws Exception {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
