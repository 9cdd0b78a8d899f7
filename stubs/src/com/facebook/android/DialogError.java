// Stand-in for the Facebook Android SDK (com.facebook.android): a sign-in that failed before the
// Graph API answered.
package com.facebook.android;

public class DialogError extends Exception {
    private static final long serialVersionUID = 1L;

    public DialogError(String message) {
        super(message);
    }
}
