// Stand-in for the Baidu statistics SDK (com.baidu.mobstat): the served mtj-sdk jar's bytecode fails the JVM's
// verifier under Robolectric, so this takes the calls the app makes and sends nothing.
package com.baidu.mobstat;

import android.app.Activity;
import android.content.Context;

public class StatService {

    public static void start(Context context) {
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    public static void onEvent(Context context, String eventId, String label) {
    }
}
