/*
 * Writes debug and error lines under the tag Logger only while the static enabled flag is set, and
 * that flag starts false.
 */
package com.solrodor.push.core.util;

import android.util.Log;

public class PushLogger {

    public static boolean enabled;

    public static void debug(String s) {
        if (enabled) Log.d("Logger", s);
    }

    public static void log(String s) {
        debug(s);
    }

    public static void error(String s) {
        if (enabled) {
            Log.e("Logger", s);
        }
    }
}
