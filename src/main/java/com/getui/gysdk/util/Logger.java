/*
 * Writes debug messages to logcat under the tag GYSDK, but only after setDebug(true); by default
 * nothing is logged.
 */
package com.getui.gysdk.util;

import android.util.Log;

public class Logger {

    private static boolean debug = false;

    public static void setDebug(boolean isDebug) {
        debug = isDebug;
    }

    public static void log(String msg) {
        if (debug) {
            Log.d("GYSDK", msg);
        }
    }
}
