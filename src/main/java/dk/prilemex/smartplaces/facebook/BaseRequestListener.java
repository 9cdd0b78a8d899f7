package dk.prilemex.smartplaces.facebook;

import com.facebook.android.AsyncFacebookRunner.RequestListener;

/**
 * Base of the app's request listeners; each subclass handles every outcome itself.
 */
public abstract class BaseRequestListener implements RequestListener {
}
