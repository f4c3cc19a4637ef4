package com.solrodor.ghostinmatrix.lib_android_shadow

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build

/**
 * Starts the app's keep-alive services. init names the core service, which is started again
 * whenever it is destroyed.
 */
object ServiceLauncher {

    private lateinit var context: Context

    private var coreServiceClass: Class<out Service>? = null

    @JvmStatic
    fun init(context: Context, serviceClass: Class<out Service>) {
        this.context = context.applicationContext
        coreServiceClass = serviceClass
    }

    /**
     * From Android O on, a started service must be a foreground one (CoreService goes to the
     * foreground in onStartCommand).
     */
    @JvmStatic
    fun startService(serviceClass: Class<out Service>) {
        val intent = Intent(context, serviceClass)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent)
        } else {
            context.startService(intent)
        }
    }

    internal fun onDestroyed(service: Service) {
        if (service.javaClass == coreServiceClass) {
            startService(service.javaClass)
        }
    }
}
