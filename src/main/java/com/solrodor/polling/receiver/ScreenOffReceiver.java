/*
 * Turns system screen broadcasts into bus events: a screen-off intent posts a SCREEN_OFF
 * ScreenEvent and a screen-on intent posts SCREEN_ON to the default EventBus, so subscribers never
 * handle raw intents.
 */
package com.solrodor.polling.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solrodor.polling.ScreenEvent;

import org.greenrobot.eventbus.EventBus;

public class ScreenOffReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action is ignored and nothing is posted.
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            EventBus.getDefault().post(new ScreenEvent(ScreenEvent.ScreenState.SCREEN_OFF));
        } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            EventBus.getDefault().post(new ScreenEvent(ScreenEvent.ScreenState.SCREEN_ON));
        }

    }
}
