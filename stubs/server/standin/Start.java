// The README's start command: runs AppStart (the app under Robolectric with the Graph stand-in).
// Options: --login signs in through the stand-in first; --png FILE sets where the screen goes.
package standin;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

public class Start {
    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--login")) {
                System.setProperty("start.login", "true");
            } else if (args[i].equals("--png") && i + 1 < args.length) {
                System.setProperty("start.png", args[++i]);
            }
        }
        Result result = new JUnitCore().run(AppStart.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
