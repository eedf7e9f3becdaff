/*
 * Writes errors and debug lines to the Android log under one tag. Both error methods log at error
 * level, using the throwable's text as the message.
 */
package app.core.util;

import android.util.Log;

/** Logs caught throwables and debug lines; never rethrows. */
public class ErrorLogger {
    private static final String TAG = "Reading";

    public static void logException(Throwable ex) {
        Log.e(TAG, String.valueOf(ex), ex);
    }

    public static void logError(Throwable error) {
        Log.e(TAG, String.valueOf(error), error);
    }

    public static void debug(String message) {
        Log.d(TAG, message);
    }
}
