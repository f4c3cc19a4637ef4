/*
 * Runs the polling callback whenever PollingHelper's Handler or alarm starts this service. It
 * calls the registered listener only when enough time has passed since the last run, then hands
 * the task back to startPolling so the next run is scheduled one interval after now.
 */
package com.solrodor.polling;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * AlarmManager 的 service
 */

public class PollingService extends Service {

    PollingHelper pollingHelper;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        pollingHelper = PollingHelper.getInstance();
        if(pollingHelper == null){
            throw new RuntimeException("Please init PollingHelper in your application first");
        }
        Log.d("MyPollingService","onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("MyPollingService","onDestroy");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("MyPollingService","onStartCommand");
        // Intents without an action or a "from" extra are ignored; this includes the null intent a
        // START_STICKY restart delivers.
        if (intent == null || intent.getAction() == null || intent.getStringExtra("from") == null) {
            return START_STICKY;
        }
        Log.d("MyPollingService","[action:"+intent.getAction()+"] " +
                "[from:"+intent.getStringExtra("from")+"]");
        int pollingId = intent.getIntExtra("pollingID", -1);
        long lastExecuteMillis = intent.getLongExtra("lastExecuteMillis", 0);
        long intervalMillis = intent.getLongExtra("intervalMillis", 60000L);
        PollingListener listener = pollingHelper.getListener(pollingId);
        long current = System.currentTimeMillis();
        long interval = current - lastExecuteMillis;
        // Runs only when at least intervalMillis wall-clock ms (60000 if absent) have passed. For
        // example, with a last run at 100000 and now at 130000, an interval of 60000 skips the
        // run.
        if (listener != null && interval >= intervalMillis) {
            Log.d("MyPollingService","listener -> "+listener+ " pollingId -> "+pollingId+ " service -> "+this);
            listener.onPolling(pollingId, intent.getAction());
            // Re-registering with the current time as last execute replaces the task and schedules
            // the next run.
            pollingHelper.startPolling(pollingId, intent.getAction(), listener, intent.getLongExtra("intervalMillis", 60000L), System.currentTimeMillis());
        }
        return START_STICKY;
    }

}
