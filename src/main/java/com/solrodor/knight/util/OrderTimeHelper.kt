/*
 * Turns order deadlines into display strings, measured against an estimate of the server clock.
 * setServerTime stores the gap between the local and server clocks, and getCurrentServerTime
 * applies it, so every countdown, overdue check and day comparison uses server seconds. Before
 * pickup the target is the expected pickup time when one is set; otherwise it is the expected
 * delivery time. Durations are rounded up to whole minutes and prefixed 剩 (time left) or 超
 * (overdue).
 */
package com.solrodor.knight.util

import com.solrodor.knight.ext.isAcceptedOrArrived
import com.solrodor.knight.ext.isFetchedOrArrivedUser
import com.solrodor.knight.ext.isPendingOrWaiting
import com.solrodor.knight.ext.getDeliveryType
import com.solrodor.knight.models.DeliveryType
import com.solrodor.knight.models.Order
import com.solrodor.knight.order.display.OrderStatus
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import kotlin.math.abs

object OrderTimeHelper {
    /**
     * Local seconds minus server seconds. It stays 0 until a positive server time is set, so the
     * local clock is the reference until then.
     */
    private var serverTimeOffset = 0L
    private val hourMinuteFormat = SimpleDateFormat("HH:mm")
    private val monthDayFormat = SimpleDateFormat("MM月dd日 HH:mm")
    private val fullDateFormat = SimpleDateFormat("yyyy.MM.dd HH:mm")

    /**
     * Uses expect_pickup_time only when the order passes isPendingOrWaiting or isAcceptedOrArrived
     * and the value is positive. A null or zero pickup time falls back to expect_time.
     */
    private fun getTargetTime(order: Order): Long {
        if (order.isPendingOrWaiting || order.isAcceptedOrArrived) {
            val pt = order.expect_pickup_time ?: 0L
            if (pt > 0) return pt
        }
        return order.expect_time
    }

    /**
     * Before pickup this is true when a pickup time is set or the type is BookingSendOrder. In
     * isFetchedOrArrivedUser states it is true only for BookingSendOrder.
     */
    private fun isBookingSend(order: Order): Boolean {
        if (order.isPendingOrWaiting || order.isAcceptedOrArrived) {
            if ((order.expect_pickup_time ?: 0L) > 0 ||
                order.getDeliveryType() == DeliveryType.BookingSendOrder) return true
        } else if (order.isFetchedOrArrivedUser &&
            order.getDeliveryType() == DeliveryType.BookingSendOrder) return true
        return false
    }

    fun getServerTimeOffset(): Long {
        return serverTimeOffset
    }

    fun getOrderTimeDesc(order: Order): String {
        val isPickup: Boolean
        // Checks the four status codes directly and records whether the pickup time was chosen, so
        // the suffix reads 上门 instead of 送达.
        val target = if (order.order_status == OrderStatus.PENDING.code
                || order.order_status == OrderStatus.WAITING.code
                || order.order_status == OrderStatus.ACCEPTED.code
                || order.order_status == OrderStatus.ARRIVED.code) {
            val pt = order.expect_pickup_time ?: 0L
            if (pt > 0) {
                isPickup = true
                pt
            } else {
                isPickup = false
                order.expect_time
            }
        } else {
            isPickup = false
            order.expect_time
        }
        var diffSeconds = target - getCurrentServerTime()
        val prefix: String
        if (diffSeconds < 0) {
            prefix = "超"
            diffSeconds = abs(diffSeconds)
        } else {
            prefix = "剩"
        }
        // Rounds up, so 61 seconds gives 2 minutes. With 3,700 seconds left, minutes is 62 and the
        // text is 剩1小时2分钟 plus the suffix.
        val minutes = (diffSeconds + 59) / 60
        val minute = minutes % 60
        val hours = minutes / 60
        val hour = hours % 24
        val day = hours / 24
        val sb = StringBuilder()
        // A full day drops the hours and minutes. For 90,000 seconds overdue, minutes is 1,500 and
        // hours is 25, so the text reads 超1天.
        if (day.toInt() > 0) {
            sb.append(prefix + day + "天")
        } else {
            var pref = prefix
            if (hour.toInt() != 0) {
                pref += "$hour" + "小时"
            }
            if (minute.toInt() != 0) {
                pref += "$minute" + "分钟"
            }
            sb.append(pref)
        }
        sb.append(if (isPickup) "上门" else "送达")
        return sb.toString()
    }

    /**
     * 拼接剩余时间 arg->sb, time; return sb
     */
    fun appendLeftTime(sb: StringBuilder, time: Long): StringBuilder {
        val minutes = (time + 59) / 60  //进一法
        val min = minutes % 60
        val hours = minutes / 60
        val hour = hours % 24
        val day = hours / 24
        // Expects a non-negative duration. 7,260 seconds rounds to 121 minutes and appends 2小时1分钟,
        // while 0 appends nothing.
        if (day.toInt() > 0) {
            sb.append("$day" + "天")
        } else {
            if (hour.toInt() != 0) {
                sb.append("$hour" + "小时")
            }
            if (min.toInt() != 0) {
                sb.append("$min" + "分钟")
            }
        }
        return sb
    }

    /**
     * 设置服务器当前时间, 结合本地时间计算offset
     * @param serverNowSeconds 服务器当前时间戳 (秒)
     */
    fun setServerTime(serverNowSeconds: Long) {
        // A non-positive value is ignored and the old offset stays. For example, local 1,000 and
        // server 940 give an offset of 60.
        if (serverNowSeconds > 0) {
            val localNowSeconds = System.currentTimeMillis() / 1000
            serverTimeOffset = localNowSeconds - serverNowSeconds
        }
    }

    /**
     * 格式化: 剩x小时x分钟/超x小时x分钟
     * @param nowSeconds 服务器当前时间戳 (秒)
     * @param targetSeconds 目标时间戳 (秒)
     */
    fun formatLeftTime(nowSeconds: Long, targetSeconds: Long): String {
        // Uses the same split as getOrderTimeDesc but adds no suffix. At 150 seconds past the
        // target, (150 + 59) / 60 = 3, so the text reads 超3分钟.
        var diffSeconds = targetSeconds - nowSeconds
        var prefix = if (diffSeconds < 0) {
            diffSeconds = abs(diffSeconds)
            "超"
        } else {
            "剩"
        }

        // 进一法
        val minutes = (diffSeconds + 59) / 60
        val min = minutes % 60
        val hours = minutes / 60
        val hour = hours % 24
        val day = hours / 24
        if (day.toInt() > 0) {
            return prefix + day + "天"
        }
        if (hour.toInt() > 0) {
            prefix += "$hour" + "小时"
        }
        return if (min.toInt() > 0) prefix + min + "分钟" else prefix
    }

    fun getCurrentServerTime(): Long {
        val localNowSeconds = System.currentTimeMillis() / 1000
        return localNowSeconds - serverTimeOffset
    }

    /**
     * 格式化送达时间: 昨日20:00送达
     */
    fun formatDeliveryDate(targetSeconds: Long): String {
        // Yesterday and tomorrow get 昨日 or 明日 before HH:mm, and today gets HH:mm alone. Any other
        // day uses the month-day pattern, so tomorrow at 20:00 gives 明日20:00送达.
        val dayDiff = dayDiff(targetSeconds)
        val prefix = when (dayDiff) {
            -1 -> "昨日"
            1 -> "明日"
            else -> ""
        }
        val format = when (dayDiff) {
            -1, 0, 1 -> hourMinuteFormat
            else -> monthDayFormat
        }
        return prefix + format.format(Date(1000L * targetSeconds)) + "送达"
    }

    /**
     * 是否超时
     */
    fun isOverdue(order: Order): Boolean {
        return getCurrentServerTime() > getTargetTime(order)
    }

    /**
     * 是否goal前10分钟
     */
    fun isDueSoon(order: Order): Boolean {
        val seconds = getTargetTime(order) - getCurrentServerTime()
        // The range is inclusive, so at the exact target time isDueSoon is true while isOverdue is
        // still false.
        return seconds in 0..600
    }

    /*
    格式化时间:
    19:30  /  昨天 20:00 / 明天 20:00 / 2019.03.01 14:00
     */
    fun formatDeliveryTimeShort(targetSeconds: Long): String {
        val date = Date(targetSeconds * 1000)
        // Puts a space after 昨天 and 明天, and uses the full year pattern for any other day.
        return when (dayDiff(targetSeconds)) {
            -1 -> "昨天 " + hourMinuteFormat.format(date)
            0 -> hourMinuteFormat.format(date)
            1 -> "明天 " + hourMinuteFormat.format(date)
            else -> fullDateFormat.format(date)
        }
    }

    /*
    完整时间: 2019.03.01 14:00
     */
    fun formatFullDate(targetSeconds: Long): String {
        return fullDateFormat.format(Date(targetSeconds * 1000))
    }

    /*
    剩余时间/超时时间描述: 剩xx小时xx分钟 或 超xx小时xx分钟
     */
    fun getLeftTimeText(order: Order): String {
        // Booking orders show the overdue duration once late; otherwise they show the target's
        // clock time. Other orders always count down to expect_time, even when a pickup time
        // exists.
        return if (isBookingSend(order)) {
            if (isOverdue(order)) {  // 超时
                val diffSeconds = getCurrentServerTime() - getTargetTime(order)
                appendLeftTime(StringBuilder("超"), abs(diffSeconds)).toString()
            } else {  // 未超时
                val target = getTargetTime(order)
                val date = Date(target * 1000)
                when (dayDiff(target)) {
                    -1 -> "昨天" + hourMinuteFormat.format(date)
                    0 -> hourMinuteFormat.format(date)
                    1 -> "明天" + hourMinuteFormat.format(date)
                    else -> monthDayFormat.format(date)
                }
            }
        } else { // 剩余时间/超时时间
            val diffSeconds = order.expect_time - getCurrentServerTime()
            val sb = StringBuilder()
            val pref = if (diffSeconds < 0) {
                sb.append("超")
                abs(diffSeconds)
            } else {
                sb.append("剩")
                diffSeconds
            }
            appendLeftTime(sb, pref).toString()
        }
    }

    fun formatClock(targetSeconds: Long): String {
        return hourMinuteFormat.format(Date(targetSeconds * 1000))
    }

    fun formatHourMinute(targetSeconds: Long): String {
        return hourMinuteFormat.format(Date(targetSeconds * 1000))
    }

    fun hasPickupTime(order: Order): Boolean {
        if (order.isPendingOrWaiting || order.isAcceptedOrArrived) {
            val pt = order.expect_pickup_time ?: 0L
            if (pt > 0) return true
        }
        return false
    }

    /**
     * Cuts both server-now and the target to midnight in the default time zone and divides the gap
     * by 86,400,000 ms. So 23:50 today against 00:10 tomorrow gives 1, and past days come out
     * negative.
     */
    fun dayDiff(targetSeconds: Long): Int {
        val nowSeconds = getCurrentServerTime()
        val calendar = Calendar.getInstance()
        calendar.time = Date(1000L * nowSeconds)
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        val today = calendar.timeInMillis
        calendar.time = Date(1000L * targetSeconds)
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        val target = calendar.timeInMillis

        val diffTime = target - today
        return (diffTime / (1000 * 60 * 60 * 24)).toInt()
    }
}
