/*
 * Holds one process-wide PushListener in a static field, replaced by each setCore call.
 */
package com.solrodor.push.core.util;

import com.solrodor.push.core.PushListener;

public class CoreHolder {

    private static int counter = 0;
    private static PushListener core;

    public static void setCore(PushListener core) {
        CoreHolder.core = core;
    }
}
