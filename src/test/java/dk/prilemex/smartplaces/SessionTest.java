package dk.prilemex.smartplaces;

import org.junit.After;
import org.junit.Before;

/** Base of the tests that start from a signed-in session of the app. */
abstract class SessionTest {
    protected AppSession session;

    @Before
    public void startSession() throws Exception {
        session = new AppSession();
    }

    @After
    public void stopSession() {
        session.stop();
    }
}
