// Stand-in for the Facebook Android SDK (com.facebook.android): runs a Facebook call on its own
// thread and reports to a listener.
package com.facebook.android;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class AsyncFacebookRunner {
    public interface RequestListener {
        void onComplete(String response, Object state);

        void onIOException(IOException e, Object state);

        void onFileNotFoundException(FileNotFoundException e, Object state);

        void onMalformedURLException(MalformedURLException e, Object state);

        void onFacebookError(FacebookError e, Object state);
    }

    private final Facebook mFacebook;

    public AsyncFacebookRunner(Facebook facebook) {
        mFacebook = facebook;
    }

    public void logout(final Context context, final RequestListener listener) {
        new Thread() {
            @Override
            public void run() {
                try {
                    listener.onComplete(mFacebook.logout(context), null);
                } catch (FileNotFoundException e) {
                    listener.onFileNotFoundException(e, null);
                } catch (MalformedURLException e) {
                    listener.onMalformedURLException(e, null);
                } catch (IOException e) {
                    listener.onIOException(e, null);
                } catch (FacebookError e) {
                    listener.onFacebookError(e, null);
                }
            }
        }.start();
    }
}
