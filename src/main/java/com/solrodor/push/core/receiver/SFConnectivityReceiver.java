package com.solrodor.push.core.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.solrodor.push.core.listener.ConnectivityListener;

/**
 * Registered for CONNECTIVITY_ACTION; reports every change, then whether a network is now up.
 */
public class SFConnectivityReceiver extends BroadcastReceiver {

    private final ConnectivityListener listener;

    public SFConnectivityReceiver(ConnectivityListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener == null || intent == null || !ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            return;
        }
        listener.onNetworkChanged(context);
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info != null && info.isConnected()) {
            listener.onNetworkAvailable(context);
        } else {
            listener.onNetworkLost(context);
        }
    }
}
