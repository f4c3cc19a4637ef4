package com.solrodor.mixpush.core

import android.content.Context
import com.baidu.android.common.util.CommonParam
import com.solrodor.push.core.DeviceBinder
import com.solrodor.push.core.PushInitializer
import com.solrodor.push.core.util.PushLogger

/**
 * Entry of the push layer: starts the app's own websocket push (SFPushService, whose messages
 * reach PushMessageReceiver) and binds this device to it. The own channel knows a device by its
 * CUID, which is therefore the token bound.
 */
object MixPushManager {

    private const val SDK_NAME = "sfpush"

    private var registered = false

    fun setDebugMode(debug: Boolean) {
        PushLogger.enabled = debug
    }

    fun init(context: Context) {
        PushInitializer.init(context)
    }

    /**
     * The first call binds; later calls retry only while no bind has succeeded.
     */
    fun register(context: Context) {
        val binder = DeviceBinder.getInstance(context)
        if (registered) {
            binder.rebindIfNeeded()
        } else {
            registered = true
            binder.bindDevice(SDK_NAME, CommonParam.getCUID(context))
        }
    }
}
