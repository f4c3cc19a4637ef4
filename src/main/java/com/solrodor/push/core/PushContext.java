/*
 * Holds the process-wide application context and a Handler on the main looper in static fields.
 * Both are set by the first getInstance call; later calls return the same instance and leave the
 * fields unchanged, whatever context they pass.
 */
package com.solrodor.push.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class PushContext {

    public static Context appContext;

    public static Handler mainHandler;

    private static PushContext instance;

    private PushContext(Context appCtx) {
        appContext = appCtx;
        mainHandler = new Handler(Looper.getMainLooper());
    }

    public static synchronized PushContext getInstance(Context context) {
        if (instance == null) {
            instance = new PushContext(context);
        }
        return instance;
    }

}
