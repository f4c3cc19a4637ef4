/*
 * Entry point that starts the push service. init stores the application context in two static
 * fields and reads the app id and key from manifest metadata. It starts SFPushService with both as
 * string extras only when the id is positive and the key non-empty; otherwise it logs which value
 * is missing and starts nothing.
 */
package com.solrodor.push.core;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.solrodor.push.core.util.MetaDataReader;
import com.solrodor.push.core.util.PushLogger;

public class PushInitializer {

    public static Context appContext;

    /** The same application context, under the name OrderFlowActivity reads. */
    public static Context context;

    public static void init(Context context) {
        // A null context fails fast here instead of later inside the service start.
        if (context == null) {
            throw new NullPointerException("context is null ");
        }
        appContext = context.getApplicationContext();
        PushInitializer.context = appContext;
        int pushAppId = MetaDataReader.readInt(appContext, "SF_PUSH_ACCESS_ID");
        String pushAppKey = MetaDataReader.readString(appContext, "SF_PUSH_ACCESS_KEY");
        PushLogger.error("pushAppId ---> " + pushAppId);
        // Both checks must pass; with id 5 and an empty key nothing starts and only the key
        // message is logged.
        if (pushAppId > 0 && !TextUtils.isEmpty(pushAppKey)) {
            startPushService("" + pushAppId, pushAppKey);
        } else {
            if (pushAppId <= 0) {
                PushLogger.error("pushAppId is empty !");
            }
            if (TextUtils.isEmpty(pushAppKey)) {
                PushLogger.error("pushAppKey is empty !");
            }
        }
    }

    private static void startPushService(String appId, String appKey) {
        try {
            Intent pushServiceIntent = new Intent(appContext, SFPushService.class);
            pushServiceIntent.setAction("com.solrodor.push.action");
            pushServiceIntent.putExtra("SF_PUSH_APP_ID", appId);
            pushServiceIntent.putExtra("SF_PUSH_APP_KEY", appKey);
            // setFlags replaces any flags already on the intent; this one lets the intent reach a
            // package that is in the stopped state.
            if (Build.VERSION.SDK_INT > 11) {
                pushServiceIntent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            }
            // Any exception from starting the service is logged, so init never fails at this
            // point.
            appContext.startService(pushServiceIntent);
        } catch (Exception e) {
            PushLogger.error("start push service failed: " + e);
        }
    }

}
