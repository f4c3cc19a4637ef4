/*
 * Runs a sticky background service that keeps a resolver's remote IP list fresh. Each start
 * command switches the shared DnsResolver instance off, drops any pending refresh and posts
 * message 1 to the handler. The handler fetches remote IPs for the host of a fixed gateway URL and
 * then reschedules itself, so refreshes repeat for as long as the service lives. The notification
 * getters give the base class an icon, fixed text and a tap target that opens the home screen.
 * Task removal and destruction both clear queued refreshes, which ends the loop.
 */
package com.solrodor.knight.services;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.solrodor.dns.DnsResolver;
import com.solrodor.ghostinmatrix.lib_android_shadow.CoreService;
import com.solrodor.knight.HomeActivity;
import com.solrodor.knight.R;

import io.reactivex.disposables.Disposable;

import okhttp3.HttpUrl;

public class DnsService extends CoreService {

    @Override
    public int getSmallIconRes() {
        // Picks the launcher icon below API 21 and the logo drawable from API 21 on.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? R.drawable.ic_launcher : R.drawable.ic_logo;
    }

    @Override
    public String getTitle() {
        return "配送助手";
    }

    @Override
    public String getContentText() {
        return "配送助手为您服务";
    }

    @Override
    public PendingIntent getContentIntent() {
        Intent notificationIntent = new Intent(getApplicationContext(), HomeActivity.class);
        // NEW_TASK is required because the activity is started from the application context rather
        // than from an activity.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public int getNotificationId() {
        return 11;
    }

    private Disposable disposable;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e("DnsService", "onStartCommand");
        // Any exception from the base start logic is swallowed so that the refresh loop below is
        // still set up.
        try {
            super.onStartCommand(intent, flags, startId);
        } catch (Exception ignore) {
        }
        DnsResolver.getInstance().setEnabled(false);
        // Clearing the queue first means repeated start commands restart a single refresh chain
        // rather than stacking several.
        handler.removeCallbacksAndMessages(null);
        handler.sendEmptyMessage(1);
        return START_STICKY;
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                DnsResolver.getInstance().fetchRemoteIps(HttpUrl.parse("https://gateway.example").host());
                // Re-posting after 120000 ms (two minutes) makes the fetch periodic until the
                // queue is cleared.
                sendEmptyMessageDelayed(1, 120000);
            }
        }
    };

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        System.out.println("DnsService onTaskRemoved");
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (disposable != null) {
            disposable.dispose();
        }
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        if (disposable != null) {
            disposable.dispose();
        }
        super.onDestroy();
    }
}
