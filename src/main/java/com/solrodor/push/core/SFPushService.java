/*
 * Long-running service that keeps the push WebSocket connected. onCreate enables logging, sets up
 * PushContext and registers a connectivity receiver that calls connect on the shared connection
 * when the network becomes available or is lost. Each onStartCommand fetches the WebSocketManager
 * and connects only when the network is up and no connected socket exists, returning START_STICKY
 * so the system restarts the service. onDestroy tears down the socket and receiver and, while
 * autoRestart is true, starts the service again.
 */
package com.solrodor.push.core;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.IBinder;

import com.solrodor.push.core.http.HttpClient;
import com.solrodor.push.core.listener.ConnectivityListener;
import com.solrodor.push.core.receiver.SFConnectivityReceiver;
import com.solrodor.push.core.socket.WebSocketManager;
import com.solrodor.util.NetworkUtils;
import com.solrodor.push.core.util.PushLogger;

public class SFPushService extends Service {

    private final Object lock = new Object();
    /**
     * Never changed in this class, so every onDestroy starts the service again.
     */
    private static boolean autoRestart = true;
    private SFConnectivityReceiver connectivityReceiver;

    private HttpClient httpClient;

    /**
     * Static so the connectivity callbacks and shouldConnect see the manager set by the latest
     * onStartCommand; it stays null until the first start command.
     */
    private static WebSocketManager connection;

    protected static boolean shouldConnect() {
        // True when there is no manager yet or when it reports not connected.
        return (connection == null) || connection != null && !connection.isConnected();
    }

    @Override public IBinder onBind(Intent intent) {
        return null;
    }

    @Override public void onCreate() {

        super.onCreate();

        PushLogger.enabled = true;
        // Only the first call in the process sets PushContext's fields.
        PushContext.getInstance(getApplicationContext());

        if (httpClient == null) {
            httpClient = new HttpClient(this, null, true);
        }

        connectivityReceiver = new SFConnectivityReceiver(new ConnectivityListener() {
            @Override public void onNetworkChanged(Context context) {
                // do nothing
            }

            @Override public void onNetworkAvailable(Context context) {
                // 网络转变为可用状态
                if (SFPushService.connection != null) {
                    SFPushService.connection.connect();
                }

            }

            @Override public void onNetworkLost(Context context) {
                // 网络断开
                if (SFPushService.connection != null) {
                    SFPushService.connection.connect();
                }
            }
        });

        // Registered here and unregistered in onDestroy, so each service instance pairs one
        // register with one unregister.
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

    }

    @Override public void onDestroy() {

        if (connection != null) {
            connection.destroy();
        }

        unregisterReceiver(connectivityReceiver);

        if (autoRestart) {
            Intent intent = new Intent(getApplicationContext(), SFPushService.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startService(intent);
        }
        super.onDestroy();
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // Assigned before shouldConnect runs, so shouldConnect only checks isConnected on this
        // manager.
        connection = WebSocketManager.getInstance(this);
        if (NetworkUtils.isNetworkAvailable(this) && shouldConnect()) {
            // The lock belongs to this service instance, and the empty callback discards the
            // connect result.
            synchronized (lock) {
                PushLogger.error("Start connect to push server with data !");
                connection.connect(new PushCallback() {
                    @Override public void onResult(Object o, PushException throwable) {

                    }
                });
            }
        }
        return START_STICKY;
    }

}
