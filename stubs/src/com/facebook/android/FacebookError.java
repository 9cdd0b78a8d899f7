// Stand-in for the Facebook Android SDK (com.facebook.android): an error that the Graph API
// answered with.
package com.facebook.android;

public class FacebookError extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final int mErrorCode;

    public FacebookError(String message, int code) {
        super(message);
        mErrorCode = code;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
