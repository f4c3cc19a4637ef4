/*
 * A card view that shows an order's timing: the remaining-time text with enlarged digits, a
 * predicted income, a time label, and one of three sections (active time, completion result, or
 * cancel/transfer details). bind stores the order and runs every renderer, then makes one section
 * visible based on status. While the view is attached it listens to OvertimeNotifier, and each
 * tick re-renders only the time text from the stored order. renderTime and renderIncome share one
 * SpannableStringBuilder and clear it before each use. The layout is inflated in init, so every
 * findViewById call depends on that step having run.
 */
package com.solrodor.knight.order.widget

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.AbsoluteSizeSpan
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.solrodor.knight.R
import com.solrodor.knight.ext.getDeliveryType
import com.solrodor.knight.ext.getOrderStatus
import com.solrodor.knight.ext.isAcceptedOrArrived
import com.solrodor.knight.ext.isFetchedOrArrivedUser
import com.solrodor.knight.ext.isPendingOrWaiting
import com.solrodor.knight.models.DeliveryType
import com.solrodor.knight.models.Order
import com.solrodor.knight.order.display.OrderStatus
import com.solrodor.knight.order.display.OvertimeNotifier
import com.solrodor.knight.util.NumberFormatter
import com.solrodor.knight.util.OrderTimeHelper
import java.text.SimpleDateFormat
import java.util.Date

class OrderTimeCardView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null,defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * Last order passed to bind; it stays null until then, so ticks before the first bind render
     * nothing.
     */
    private var order: Order? = null

    private val timeRefreshListener = object :OvertimeNotifier.Listener{
        override fun onTick() {
            order?.let {
                renderTime(findViewById<TextView>(R.id.tvTime), it)
            }
        }
    }

    // Reused size spans for the numeric parts of the time text, keyed by position
    private val sizeSpans = hashMapOf<Int,AbsoluteSizeSpan>(
        0 to AbsoluteSizeSpan(24,true),
        1 to AbsoluteSizeSpan(24,true)
    )

    /**
     * Shared by renderTime and renderIncome; each clears both its text and its spans before
     * appending.
     */
    private val builder:SpannableStringBuilder by lazy {SpannableStringBuilder()    }

    /**
     * Formats the cancel and transfer timestamps, which arrive in seconds and are multiplied by
     * 1000 before formatting; no locale is passed, so the default locale applies.
     */
    private val format by lazy {
        SimpleDateFormat("yyyy.MM.dd HH:mm")
    }

    init {
        View.inflate(context,R.layout.item_order_time_layout,this)
    }

    /**
     * Each digit run in the left-time text gets a 24dip span. For a text like "12m05s", the regex
     * turns it into ",,12,05," and filtering the split gives ["12","05"]; indexOf then finds 12 at
     * 0..2 and 05 at 3..5.
     */
    private fun renderTime(tvTime: TextView, order: Order) {
        val timeText = OrderTimeHelper.getLeftTimeText(order)
        builder.clear()
        builder.clearSpans()
        builder.append(timeText)
        // start moves past each matched run, so a repeated run such as the second "05" in "05m05s"
        // is found at its own position, not the first one.
        var start = 0
        var span:AbsoluteSizeSpan?

        // Enlarge each run of digits in the time text
        Regex("[^0-9]").replace(timeText, ",").split(",").filter { it.isNotEmpty() }.forEachIndexed { index, s ->
            start = timeText.indexOf(s, start)
            val end = start + s.length
            // Each index has its own span object. Setting one object twice on the same Spannable
            // would move it, leaving the earlier run unenlarged. Indexes past 1 get a new span
            // here.
            span = sizeSpans[index] ?: AbsoluteSizeSpan(24,true)
            builder.setSpan(span, start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            // Caches the span for this index so later renders reuse it; after sizeSpans is cleared
            // on detach, the map refills from here.
            span?.let { sizeSpans[index] = it }
            start += s.length
        }
        // Text that contains the same 超 marker used for overruns in formatCompleteTime is colored
        // with color_F94C09; any other text is white.
        tvTime.setTextColor(if(timeText.contains("超")) resources.getColor(R.color.color_F94C09) else resources.getColor(R.color.white))
        tvTime.setText(builder)
        if(OrderTimeHelper.isDueSoon(order)) {
            findViewById<ImageView>(R.id.orderTimeOutImg).visibility = View.VISIBLE
        }else{
            findViewById<ImageView>(R.id.orderTimeOutImg).visibility = View.GONE
        }
    }

    /**
     * The income row is shown only for pending or waiting orders. If reward_info is null, the row
     * is still shown and tvPredictIncome keeps whatever text it had before.
     */
    private fun renderIncome(order:Order){
        if(order.isPendingOrWaiting()){
            findViewById<LinearLayout>(R.id.llPredictIncome).visibility = View.VISIBLE
            order.reward_info?.let {
                builder.clearSpans()
                builder.clear()
                // settlement_reward is in hundredths, so 1250 becomes 12.5 before formatting. Only
                // the number is enlarged; the 元 suffix stays outside the span.
                val priceText = NumberFormatter.formatAmount(it.settlement_reward.toDouble() / 100)
                var start = 0
                var end = start + priceText.length
                builder.append(priceText)
                builder.append("元")
                val sizeSpan = AbsoluteSizeSpan(24,true)
                builder.setSpan(sizeSpan, start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                findViewById<TextView>(R.id.tvPredictIncome).setText(builder)
            }
        }else{
            findViewById<LinearLayout>(R.id.llPredictIncome).visibility = View.GONE
        }
    }

    /**
     * A pickup time takes priority over the booking delivery type. Orders in none of the listed
     * states leave the label unchanged.
     */
    private fun renderTimeState(order: Order){
        when{
            order.isPendingOrWaiting()||order.isAcceptedOrArrived() -> {
                findViewById<TextView>(R.id.tvTimeState).setText(
                        if(OrderTimeHelper.hasPickupTime(order)) "预约上门"
                        else if(order.getDeliveryType() == DeliveryType.BookingSendOrder) "预约送达"
                        else "期望送达"
                )
            }
            order.isFetchedOrArrivedUser()->{
                findViewById<TextView>(R.id.tvTimeState).setText(
                        if(order.getDeliveryType() == DeliveryType.BookingSendOrder) "预约送达"
                        else "期望送达"
                )
            }
        }
    }

    private fun renderComplete(order: Order) {

        // Only is_time_out == 1 counts as overtime; a null complete_info or any other value falls
        // through to the on-time text.
        if (order.complete_info?.is_time_out == 1) {
            findViewById<TextView>(R.id.tvCompleteState).setText("超时完成订单")
            findViewById<TextView>(R.id.tvCompleteState).setTextColor(resources.getColor(R.color.color_F94C09))
        } else {
            findViewById<TextView>(R.id.tvCompleteState).setText("准时完成订单")
            findViewById<TextView>(R.id.tvCompleteState).setTextColor(resources.getColor(R.color.white))
        }
        findViewById<TextView>(R.id.tvCompleteTimeDesc).setText(formatCompleteTime(order))
    }

    /**
     * Builds "用时" plus the used time. Any is_time_out other than 0 also appends the arrival and
     * delivery overruns, each only when it is positive. A null complete_info gives an empty
     * string.
     */
    private fun formatCompleteTime(order: Order): String {
        order.complete_info?.let {
            val builder = StringBuilder("用时")

            return if (it.is_time_out == 0) {
                OrderTimeHelper.appendLeftTime(builder, it.used_time)
                builder.toString()
            } else {
                OrderTimeHelper.appendLeftTime(builder, it.used_time)
                if (it.arrive_over_time > 0) {
                    builder.append("，上门超")
                    OrderTimeHelper.appendLeftTime(builder, it.arrive_over_time)
                }
                if (it.complete_over_time > 0) {
                    builder.append("，送达超")
                    OrderTimeHelper.appendLeftTime(builder, it.complete_over_time)
                }
                builder.toString()
            }
        }
        return ""
    }

    /**
     * If cancel_info or redistribute_info is null, the method returns early and llContact keeps
     * its previous visibility. The contact row is shown only for a transfer that has a rider name;
     * every other path hides it at the end.
     */
    private fun renderOther(order: Order) {
        if (getOrderStatus(order) == OrderStatus.CANCEL) {
            order.cancel_info?.let {
                findViewById<TextView>(R.id.tvOtherState).setText(if (!TextUtils.isEmpty(it.cancel_platform)) {
                    "订单被${it.cancel_platform}取消"
                } else {
                    "订单被取消"
                })
                findViewById<TextView>(R.id.tvOtherTimeDesc).setText("取消时间：${format.format(Date(it.cancel_time * 1000))}")
                findViewById<TextView>(R.id.tvOtherReason).setText("取消原因：${it.reason}")
            } ?: return
        } else {
            order.redistribute_info?.let {
                findViewById<TextView>(R.id.tvOtherState).setText("订单已转出")
                findViewById<TextView>(R.id.tvOtherTimeDesc).setText("操作时间：${format.format(Date(it.redistribute_time * 1000))}")
                findViewById<TextView>(R.id.tvOtherReason).setText("操作原因：${it.reason}")
                if (!TextUtils.isEmpty(it.rider_name)) {
                    findViewById<TextView>(R.id.tvOtherContact).setText("接单骑士：${it.rider_name} ${it.rider_phone}")
                    // Opens the dialer with the rider's phone; any exception from startActivity,
                    // such as no app to handle the intent, is swallowed.
                    findViewById<ImageView>(R.id.ivCall).setOnClickListener { _ ->
                        try {
                            context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + it.rider_phone)))
                        } catch (e: Exception) {
                        }
                    }
                    findViewById<LinearLayout>(R.id.llContact).visibility = View.VISIBLE
                    // Returns early so the llContact hide at the end of the method does not undo
                    // the visibility just set.
                    return
                }
            } ?: return
        }
        findViewById<LinearLayout>(R.id.llContact).visibility = View.GONE
    }

    /**
     * The time, income and label are rendered for every status. All three sections are then
     * hidden, and at most one is shown again. Active states are checked before COMPLETE, CANCEL
     * and REASSIGN, and any status matching none of these leaves all three sections hidden.
     */
    fun bind(order:Order){
        this.order = order

        renderTime(findViewById<TextView>(R.id.tvTime), order)
        renderIncome(order)
        renderTimeState(order)

        findViewById<LinearLayout>(R.id.llOrderComplete).visibility = View.GONE
        findViewById<LinearLayout>(R.id.llTime).visibility = View.GONE
        findViewById<LinearLayout>(R.id.llOrderOther).visibility = View.GONE

        when{
            order.isPendingOrWaiting()|| order.isAcceptedOrArrived() || order.isFetchedOrArrivedUser() ->findViewById<LinearLayout>(R.id.llTime).visibility = View.VISIBLE
            getOrderStatus(order)==OrderStatus.COMPLETE ->{
                findViewById<LinearLayout>(R.id.llOrderComplete).visibility = View.VISIBLE
                renderComplete(order)
            }
            getOrderStatus(order)==OrderStatus.CANCEL||getOrderStatus(order)==OrderStatus.REASSIGN->{
                findViewById<LinearLayout>(R.id.llOrderOther).visibility = View.VISIBLE
                renderOther(order)
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Ticks arrive only while attached; the matching remove in onDetachedFromWindow keeps the
        // notifier from holding this view after detach.
        OvertimeNotifier.getInstance().addListener(timeRefreshListener)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        OvertimeNotifier.getInstance().removeListener(timeRefreshListener)
        // Drops the cached spans; the next renderTime creates new ones and stores them back in the
        // map.
        sizeSpans.clear()
    }
}
