/*
 * Delivers incoming push payloads to the host app as broadcasts. Each method builds the same
 * intent: a fixed action and category, the payload under one data extra, and the app's own package
 * so that only this app receives it. The notification variants add a boolean flag extra to tell
 * the kinds apart, while broadcastMessage and broadcastSilentMessage send identical intents.
 */
package com.solrodor.push.core.message;

import android.content.Context;
import android.content.Intent;

public class MessageBroadcaster {

    private static MessageBroadcaster instance;

    /**
     * The context passed on the first call is kept for every later call.
     */
    public static synchronized MessageBroadcaster getInstance(Context context) {
        if (instance == null) {
            instance = new MessageBroadcaster(context);
        }
        return instance;
    }

    private Context context;

    private MessageBroadcaster(Context context) {
        this.context = context;
    }

    private Intent buildIntent(String data) {
        Intent intent = new Intent();
        intent.setAction("com.solrodor.push.message.action");
        intent.putExtra("com.solrodor.push.message.data", data);
        intent.addCategory("com.solrodor.push.message.receiver");
        // Restricts delivery to receivers inside this package.
        intent.setPackage(context.getPackageName());
        return intent;
    }

    public void broadcastMessage(String data) {
        Intent intent = buildIntent(data);
        context.sendBroadcast(intent);
    }

    public void broadcastNotification(String data) {
        Intent intent = buildIntent(data);
        intent.putExtra("SF_PUSH_NOTIFICATION", true);
        context.sendBroadcast(intent);
    }

    public void broadcastSilentMessage(String data) {
        Intent intent = buildIntent(data);
        context.sendBroadcast(intent);
    }

    public void broadcastNotificationArrived(String data) {
        Intent intent = buildIntent(data);
        intent.putExtra("SF_PUSH_NOTIFICATION_ARRIVED", true);
        context.sendBroadcast(intent);
    }

}
