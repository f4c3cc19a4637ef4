package com.solrodor.push.core.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solrodor.push.core.modle.SFMessage;
import com.solrodor.push.core.util.JsonHelper;

/**
 * Turns the broadcasts of MessageBroadcaster into callbacks. The data extra is the msg_body of a
 * push message: a JSON SFMessage, or plain text, which is then taken as the content.
 */
public abstract class SFMessageReceiver extends BroadcastReceiver {

    public abstract void onTokenReceived(Context context, String platform, String token);

    public abstract void onMessageReceived(Context context, SFMessage message);

    public abstract void onNotificationClicked(Context context, SFMessage message);

    public abstract void onNotificationArrived(Context context, SFMessage message);

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !"com.solrodor.push.message.action".equals(intent.getAction())) {
            return;
        }
        String data = intent.getStringExtra("com.solrodor.push.message.data");
        SFMessage message = new JsonHelper<SFMessage>().fromJson(data, SFMessage.class);
        if (message == null) {
            message = new SFMessage();
            message.content = data;
        }
        if (intent.getBooleanExtra("SF_PUSH_NOTIFICATION_ARRIVED", false)) {
            onNotificationArrived(context, message);
        } else if (intent.getBooleanExtra("SF_PUSH_NOTIFICATION", false)) {
            onNotificationClicked(context, message);
        } else {
            onMessageReceived(context, message);
        }
    }
}
