/*
 * Stand-in for the BugSense crash-reporting service, which is not rebuilt here: it writes what it
 * is handed to the log and sends nothing.
 */
package com.bugsense.trace;

import android.util.Log;

public class BugSenseHandler {

    private static final String TAG = "BugSense";

    public static void sendException(Exception e) {
        Log.w(TAG, "exception", e);
    }

    public static void sendEvent(String event) {
        Log.i(TAG, event);
    }
}
