/*
 * Singleton that runs a one-second tick on the main looper for registered listeners, rings once
 * when an order's pickup time comes within 300 of server time, and writes an order's time
 * description into a TextView. Listeners sit in a set guarded by lock. Adding a listener starts
 * the tick chain, and removing the last one cancels it. Every bind reuses one shared
 * SpannableStringBuilder, so calls are expected on the main thread.
 */
package com.solrodor.knight.order.display

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.widget.TextView
import com.solrodor.knight.R
import com.solrodor.knight.models.DeliveryType
import com.solrodor.knight.models.Order
import com.solrodor.knight.models.Ring
import com.solrodor.knight.services.NewBellringService
import com.solrodor.knight.util.OrderTimeHelper
import com.solrodor.push.core.util.PushLogger

class OvertimeNotifier private constructor() {

    /**
     * Created on the first bindOrderText, then cleared and refilled on every later bind.
     */
    private val lazyBuilder by lazy { BuilderFactory().create() }
    private val builder: SpannableStringBuilder
        get() = lazyBuilder
    /**
     * Keeps each order from ringing more than once while its id stays in this set.
     */
    val notifiedOrderIds: HashSet<String> = HashSet()
    val lock = Any()
    /**
     * Each MSG_TICK queues the next one a second ahead before calling the listeners, so ticks
     * repeat until reset removes pending messages.
     */
    private val tickHandler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message?) {
            super.handleMessage(msg)
            if (msg?.what == MSG_TICK) {
                sendEmptyMessageDelayed(MSG_TICK, 1000)
                synchronized(lock) {
                    val iter = listeners.iterator()
                    PushLogger.debug("size -> ${listeners.size}")
                    while (iter.hasNext()) {
                        iter.next().run { onTick() }
                    }
                }
            }
        }
    }
    private val listeners = HashSet<Listener>()
    private val MSG_TICK = 2000
    /**
     * Stops startTicking from queueing a second message chain; reset clears it so a later add can
     * start ticking again.
     */
    private var scheduled = false
    private var overtimeSpan: ForegroundColorSpan? = null

    private fun reset() {
        scheduled = false
        tickHandler.removeCallbacksAndMessages(null)
    }

    fun notifyOrderWillOvertime(context: Context, orderId: String, pickupTime: Long) {

        // Example: a pickup time of 1000 with a server time of 800 gives 200, which rings; a
        // pickup at or before the current time never rings.
        val diff = pickupTime - OrderTimeHelper.getCurrentServerTime()
        if (diff <= 300 && diff > 0 && orderId !in notifiedOrderIds) {
            notifiedOrderIds.add(orderId)
            val ring = Ring(R.raw.order_will_overtime, 6)
            NewBellringService.play(context, ring)
        }
    }

    fun bindOrderText(textView: TextView, order: Order, type: String?) {
        val text = OrderTimeHelper.getOrderTimeDesc(order)
        builder.clear()
        builder.clearSpans()
        // Any description containing 超 is colored over its full length; one span instance is
        // created lazily and reused for every order.
        if (text.contains("超")) {
            if (overtimeSpan == null) {
                overtimeSpan = ForegroundColorSpan(textView.context.resources.getColor(R.color.color_F94C09))
            }

            builder.append(text)
            builder.setSpan(overtimeSpan, 0, builder.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            textView.text = builder
        } else {
            // Booking orders without a pickup time show the formatted expect_time and skip the
            // shared builder.
            if (!OrderTimeHelper.hasPickupTime(order) && DeliveryType.BookingSendOrder.value == type) {
                textView.text = OrderTimeHelper.formatDeliveryDate(order.expect_time)
            } else {
                builder.append(text)
                textView.text = builder
            }
        }
    }

    fun addListener(listener: Listener) {
        synchronized(lock) {
            if (listener !in listeners) {
                listeners.add(listener)
            }


            // While a chain is already scheduled, startTicking does nothing, so repeated adds keep
            // the current one-second timer.
            if (listeners.isNotEmpty()) {
                startTicking()
            }
        }
    }

    fun removeListener(listener: Listener) {
        synchronized(lock) {
            if (listener in listeners) {
                val iter = listeners.iterator()
                while (iter.hasNext()) {
                    if (iter.next() == listener) {
                        iter.remove()
                        break
                    }
                }
            }
            // Emptying the set cancels queued ticks and clears the scheduled flag.
            if (listeners.isEmpty()) {
                reset()
            }
        }
    }

    /**
     * Runs outside lock; clearing queued messages first leaves at most one pending tick after a
     * start.
     */
    fun startTicking() {
        if (!scheduled) {
            scheduled = true
            tickHandler.removeCallbacksAndMessages(null)
            tickHandler.sendEmptyMessageDelayed(MSG_TICK, 1000)
        }
    }

    private class BuilderFactory internal constructor() {
        fun create(): SpannableStringBuilder {
            return SpannableStringBuilder()
        }
    }

    private object InstanceProvider {
        fun get(): OvertimeNotifier {
            return InstanceHolder.get()
        }
    }

    /**
     * The object's initializer builds the single instance on first access; the lazy companion
     * property then caches it.
     */
    private object InstanceHolder {
        private val instance = OvertimeNotifier()
        fun get(): OvertimeNotifier {
            return instance
        }
    }

    interface Listener {
        fun onTick()
    }

    companion object {
        private val lazyInstance by lazy { InstanceProvider.get() }
        /**
         * A distinct JVM name avoids clashing with the getInstance getter generated for the
         * instance property; both return the same object.
         */
        @JvmName("getInstanceKt") fun getInstance() = instance
        val instance: OvertimeNotifier
            get() = lazyInstance
    }
}
