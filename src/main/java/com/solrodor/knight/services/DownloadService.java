/*
 * Downloads a file into a given directory as knight.apk while running in the foreground, then
 * turns its notification into an install prompt. onStartCommand reads the url and path extras,
 * builds a bare notification, starts the foreground service with id 1 and runs a DownloadTask that
 * sends the shared common parameters as headers. The task's listener callbacks all change the same
 * notification object. Progress reposts it under id 1, and success reposts it under id 0 with an
 * install intent attached.
 */
package com.solrodor.knight.services;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.solrodor.knight.R;
import com.solrodor.knight.net.NetworkAPIs;

import java.io.File;

public class DownloadService extends Service {
    private Notification notification;
    private NotificationManager nm;

    @TargetApi(16)
    public Notification createNotification() {
        Notification n = new Notification();
        n.tickerText = "开始下载xx文件";
        n.when = System.currentTimeMillis();   //设置通知的显示时间
        n.icon = R.drawable.ic_launcher;
        return n;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart by the system brings no intent, and so no download to run.
        if (intent == null) {
            return START_NOT_STICKY;
        }
        final String url = intent.getStringExtra("url");
        final String path = intent.getStringExtra("path");
        File dir = new File(path);
        // Missing directories, including parents, are created before the task opens its output
        // file.
        if (!dir.exists()){
            dir.mkdirs();
        }
        final File apkFile = new File(path + "/knight.apk");

        notification = createNotification();
        notification = createNotification();
        nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Foreground id 1 is the same id that onProgress posts under, so each progress notice
        // replaces the foreground notification.
        startForeground(1, notification);

        DownloadTask downloadTask = new DownloadTask(url, apkFile,
                NetworkAPIs.INSTANCE.getCommonParams(), new DownloadTask.DownloadListener() {
                    // These callbacks run on the main thread, because AsyncTask delivers progress
                    // and results there.
                    @Override
                    public void onSuccess() {
                        //下载完成后 点击notification即自动取消
                        notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;

                        Uri uri = Uri.fromFile(apkFile);
                        Intent installIntent = new Intent(Intent.ACTION_VIEW);
                        // ACTION_VIEW with the package-archive MIME type asks the system to open
                        // the downloaded file for installation when the notification is tapped.
                        installIntent.setDataAndType(uri, "application/vnd.android.package-archive");
                        notification.contentIntent = PendingIntent.getActivity(DownloadService.this, 0, installIntent, 0);
                        notification.defaults = Notification.DEFAULT_SOUND;
                        // Posted under id 0, separate from the foreground notification that uses
                        // id 1.
                        nm.notify(0, notification);
                    }

                    @Override
                    public void onProgress(int progress) {
                        if (notification.contentView != null) {
                            notification.contentView.setProgressBar(R.id.pBar, 100, progress, false);
                        }
                        nm.notify(1, notification);
                    }

                    @Override
                    public void onError(Exception e) {
                        System.out.println(e.getMessage());
                    }
                });
        downloadTask.execute();

        return START_STICKY;
    }
}
