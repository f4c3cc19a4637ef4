/*
 * Turns a button into a resend timer that counts down once per second on the main looper, then
 * restores its label and calls an optional finish listener. startCountDown records an end time on
 * the elapsedRealtime clock and posts tickRunnable, which redraws the seconds and reposts itself.
 * refreshCountDown rebuilds the remaining seconds from that end time. The enabled state combines a
 * caller flag and a countdown flag, so either one can hold the button disabled.
 */
package com.evrario.pass.ui.view

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.AttributeSet
import android.widget.Button
import com.evrario.pass.ui.ResourceIds

class CountDownButton: Button {

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init()
    }

    private var remainingSeconds: Int = 0

    private var endTimeMillis: Long = 0

    private var isCounting = false

    private var onFinishListener: (() -> Unit)? = null

    private var publicEnabled = true

    private var privateEnabled = true

    private fun init() {
    }

    private fun setPrivateEnableFlag(enableFlag: Boolean) {
        this.privateEnabled = enableFlag
        updateEnabled(enableFlag)
    }

    fun updateEnabled(enableFlag: Boolean) {
        // All three must be true: setPublicEnableFlag(true) while a countdown holds privateEnabled
        // false still leaves the button disabled.
        isEnabled = publicEnabled && privateEnabled && enableFlag
    }

    fun refreshCountDown() {
        if (SystemClock.elapsedRealtime() > endTimeMillis) {
            setPrivateEnableFlag(true)
            text = context.getString(ResourceIds.StringRes.vcode)
            if (isCounting) {
                isCounting = false
                onFinishListener?.invoke()
            }
        } else {
            // Integer division truncates, so 4700 ms left gives 4, and reposting the tick makes
            // the shown seconds follow the real clock.
            remainingSeconds = ((endTimeMillis - SystemClock.elapsedRealtime()) / 1000).toInt()
            handler.post(tickRunnable)
        }
    }

    fun startCountDown(seconds: Int) {
        if (seconds > 0) {
            remainingSeconds = seconds
            // For 60 seconds the end time is now plus 60000 ms. Ticks then show 60 down to 1, and
            // the tick that finds 0 restores the normal label at once.
            endTimeMillis = SystemClock.elapsedRealtime() + remainingSeconds * 1000
            setPrivateEnableFlag(false)
            isCounting = true
            handler.post(tickRunnable)
        }
    }

    fun setOnCountDownFinishListener(listener: () -> Unit) {
        this.onFinishListener = listener
    }

    fun setPublicEnableFlag(enableFlag: Boolean) {
        this.publicEnabled = enableFlag
        updateEnabled(enableFlag)
    }

    private val handler = Handler(Looper.getMainLooper())

    private val tickRunnable = TickRunnable()

    private inner class TickRunnable : Runnable {
        override fun run() {
            text = context.getString(ResourceIds.StringRes.request_vcode_again) + "(" + remainingSeconds + ")"
            // Dropping any other pending copy of this runnable keeps a single tick chain when
            // startCountDown or refreshCountDown posts while one is already queued.
            handler.removeCallbacks(this)
            if (remainingSeconds > 0) {
                remainingSeconds--
                handler.postDelayed(this, 1000)
            } else {
                setPrivateEnableFlag(true)
                text = context.getString(ResourceIds.StringRes.vcode)
                if (isCounting) {
                    isCounting = false
                    onFinishListener?.invoke()
                }
            }
        }
    }
}
