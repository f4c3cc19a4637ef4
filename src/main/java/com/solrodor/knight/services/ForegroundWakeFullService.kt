/*
 * Keeps the CPU awake for as long as this service exists. onCreate takes a partial wake lock, and
 * onDestroy releases it if it is still held. START_STICKY asks the system to recreate the service
 * after it is killed. There is no binding; start launches it with a plain startService call.
 */
package com.solrodor.knight.services

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.os.PowerManager

class ForegroundWakeFullService : Service() {

    private var wakeLock: PowerManager.WakeLock? = null

    override fun onCreate() {
        super.onCreate()
        val pm = baseContext.getSystemService(Context.POWER_SERVICE) as PowerManager
        val wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "wake: ForegroundWakeFullService")
        // Without reference counting, a single release frees the lock no matter how many acquire
        // calls were made.
        wl.setReferenceCounted(false)
        wl.acquire()
        wakeLock = wl
    }

    override fun onDestroy() {
        wakeLock?.let { if (it.isHeld) it.release() }
        wakeLock = null
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? =  null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        return START_STICKY
    }

    companion object {
        fun start(context: Context) {
            context.startService(Intent(context, ForegroundWakeFullService::class.java))
        }
    }
}
