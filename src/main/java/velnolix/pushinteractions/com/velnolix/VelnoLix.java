/*
 * Sends messages to android.util.Log at info level when logging is enabled, under the fixed tag or
 * a caller-supplied one, optionally with a throwable.
 */
package velnolix.pushinteractions.com.velnolix;

import android.util.Log;

public class VelnoLix {

    private final static boolean ENABLE_LOGGING = true;
    private static final String LOG_TAG = "DEBUG";

    public static void log(String message) {
        if (ENABLE_LOGGING) {
            Log.i(LOG_TAG, message);
        }

    }
    public static void log(String message,Throwable e) {
        if (ENABLE_LOGGING) {
            Log.i(LOG_TAG, message,e);
        }

    }

    /**
     * The LOG_TAG parameter shadows the static field, so this overload and the next use the
     * caller's tag.
     */
    public static void log(String LOG_TAG,String message) {
        if (ENABLE_LOGGING) {
            Log.i(LOG_TAG, message);
        }

    }

    public static void log(String LOG_TAG,String message,Throwable e) {
        if (ENABLE_LOGGING) {
            Log.i(LOG_TAG, message,e);
        }

    }


}
