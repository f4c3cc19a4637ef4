/*
 * Small helpers for polling code: running a Runnable while swallowing any Throwable, with an
 * optional fallback, and asking PowerManager whether the screen is on.
 */
package com.solrodor.polling.util;

import android.content.Context;
import android.os.PowerManager;

public class PollingUtils {

    public static void runSafely(Runnable code) {
        // The fallback given here does nothing, so a failure is only printed.
        runWithFallback(code, new Runnable() {
            @Override public void run() {

            }
        });
    }

    public static void runWithFallback(Runnable code, Runnable fallback) {
        // A null task is skipped without running the fallback.
        if (code == null) return;
        try {
            code.run();
        } catch (Throwable e) {
            if (e != null) {
                e.printStackTrace();
            }
            if (fallback != null) {
                fallback.run();
            }
        }
    }

    public static boolean isScreenOn(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // With no PowerManager available the screen counts as off.
        if (powerManager == null) return false;
        return powerManager.isScreenOn();
    }

}
