/*
 * Builds and posts a top-priority notification that opens the given intent when tapped. It can
 * play a custom sound resource in place of the default sound. Each call takes the next id from the
 * shared notifyId counter, so new notifications stack instead of replacing one another.
 */
package com.solrodor.knight.util

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.support.v4.app.NotificationCompat
import com.solrodor.knight.R
import com.solrodor.push.core.util.PushLogger

object NotificationHelper {
    /**
     * Next notification id. It starts at 1000 and grows by one per post. Once it passes 1,000,000
     * the next post uses 0 and counting resumes from there.
     */
    private var notifyId = 1000
    fun showNotification(context: Context,
                         title: String, content: String, audio: String?, intent: Intent)
    {
        PushLogger.error("title --> $title")
        PushLogger.error("content --> $content")
        // Request code 0 with FLAG_UPDATE_CURRENT means a new intent that matches an earlier
        // pending intent (same action, data and component) replaces that intent's extras.
        val notification = NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_logo)
                .setContentTitle(title)
                .setAutoCancel(true)
                .setContentIntent(
                        PendingIntent.getActivity(context,
                                0,
                                intent,
                                PendingIntent.FLAG_UPDATE_CURRENT)
                )
                .setOngoing(true)
                .setPriority(Notification.PRIORITY_MAX)
                .setDefaults(Notification.DEFAULT_SOUND or Notification.DEFAULT_VIBRATE)
                .setContentText(content)
                .build()
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Assignment replaces every flag the builder set, leaving FLAG_AUTO_CANCEL as the only
        // one.
        notification.flags = Notification.FLAG_AUTO_CANCEL
        // Blank or whitespace-only audio keeps the default sound. Otherwise a .wav name becomes
        // .mp3, so "ring.wav" gives "ring.mp3". DEFAULT_SOUND is then cleared so the resource uri
        // plays instead.
        if (audio != null && audio.trim { it <= ' ' }.isNotEmpty()) {
            var sound = audio
            if (audio.endsWith(".wav")) {
                sound = sound.replace(".wav", ".mp3")
            }
            val uri = Uri.parse("android.resource://$sound")
            notification.sound = uri
            notification.defaults = notification.defaults and Notification.DEFAULT_SOUND.inv()
        }
        if (notifyId > 1000000) {
            notifyId = 0
        }
        notificationManager.notify(notifyId, notification)
        notifyId++
    }
}
