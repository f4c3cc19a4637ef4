// Stand-in for the Baidu Crab crash reporter (not served by any registry): takes the calls the
// app makes and records nothing.
package com.baidu.crabsdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.view.MotionEvent;

public class CrabSDK {

    public static void init(Application application, String appKey) {
    }

    public static void setAppVersionName(String versionName) {
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    public static void doActivityStart(Activity activity) {
    }

    public static void doActivityStop(Activity activity) {
    }

    public static void behaviorRecordEvent(MotionEvent event, Context context) {
    }

    public static void urlRecordEvent(MotionEvent event, Context context) {
    }
}
