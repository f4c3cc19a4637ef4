package com.solrodor.ghostinmatrix.lib_android_shadow

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.support.v4.app.NotificationCompat

/**
 * A service kept alive as a foreground service with an ongoing notification built from the
 * members below; ServiceLauncher starts it again when it is destroyed.
 */
abstract class CoreService : Service() {

    abstract fun getSmallIconRes(): Int

    abstract fun getTitle(): String

    abstract fun getContentText(): String

    abstract fun getContentIntent(): PendingIntent?

    abstract fun getNotificationId(): Int

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val channelId = "core_service"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(NotificationChannel(channelId, getTitle(), NotificationManager.IMPORTANCE_LOW))
        }
        val notification = NotificationCompat.Builder(this, channelId)
                .setSmallIcon(getSmallIconRes())
                .setContentTitle(getTitle())
                .setContentText(getContentText())
                .setContentIntent(getContentIntent())
                .setOngoing(true)
                .build()
        startForeground(getNotificationId(), notification)
        return START_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
        ServiceLauncher.onDestroyed(this)
    }
}
