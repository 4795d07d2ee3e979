/*
 * Static pass-throughs to the android.util.Log levels, so all logging goes through one class.
 */
package com.apptimize;

import android.util.Log;

public class Logger {
    public static void verbose(String tag, String message) {
        Log.v(tag, message);
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    public static void error(String tag, String message, Throwable thrown) {
        Log.e(tag, message, thrown);
    }

    /**
     * Maps to Log.wtf, the Android level for conditions that should never happen.
     */
    public static void severe(String tag, String message, Throwable thrown) {
        Log.wtf(tag, message, thrown);
    }
}
