// Stand-in for the Flurry analytics SDK (com.flurry.android.FlurryAgent): writes what it is
// told to the log and sends nothing.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public class FlurryAgent {
    private static final String TAG = "FlurryAgent";

    public static void onStartSession(Context context, String apiKey) {
        Log.d(TAG, "start session");
    }

    public static void onEndSession(Context context) {
        Log.d(TAG, "end session");
    }

    public static void onEvent(String eventId) {
        Log.i(TAG, "event: " + eventId);
    }

    public static void onError(String errorId, String message, String errorClass) {
        Log.w(TAG, "error " + errorId + " in " + errorClass + ": " + message);
    }
}
