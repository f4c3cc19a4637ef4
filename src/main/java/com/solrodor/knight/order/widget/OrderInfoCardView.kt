/*
 * Fills an order-detail header card: bindOrder sets the status tap action and the order and
 * waybill numbers with copy buttons, then calls bindTimes. bindTimes picks actual or expected
 * pickup and delivery times by order status and shows or hides the overtime rows. All child views
 * come from the layout inflated in init, so the inflate call must run before any binding. Copying
 * trims the text before it is put on the clipboard.
 */
package com.solrodor.knight.order.widget

import android.content.ClipboardManager
import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import com.solrodor.commonui.toast.ToastManager
import com.solrodor.knight.R
import com.solrodor.knight.ext.getDeliveryType
import com.solrodor.knight.ext.getOrderStatus
import com.solrodor.knight.ext.setSpacedText
import com.solrodor.knight.models.DeliveryType
import com.solrodor.knight.models.Order
import com.solrodor.knight.order.display.OrderStatus
import com.solrodor.knight.order.ui.activity.OrderStatusActivity
import com.solrodor.knight.util.OrderTimeHelper
import com.solrodor.knight.util.StatUtils
import kotlinx.android.synthetic.main.item_order_information_card_view.view.*

/**
 * 订单详情头部描述控件
 * */
class OrderInfoCardView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    init {
        // Inflates the layout into this LinearLayout itself, so the synthetic view properties used
        // below resolve only after this runs.
        inflate(context, R.layout.item_order_information_card_view, this)
    }

    /**
     * 显示期望送达超时时间
     */
    private fun showDeliveryOverTime(order: Order, currentTimeStamp: Long, expectTimeStamp: Long) {
        // The row shows only when the current time is strictly past the expected time and the
        // order is not complete. For example, current 1000 and expected 900 shows it, with the
        // difference formatted by formatLeftTime. Equal values hide it.
        if (currentTimeStamp > expectTimeStamp && order.getOrderStatus() != OrderStatus.COMPLETE) {
            rlDeliveryOverTime.visibility = View.VISIBLE
            tvDeliveryOverTime.text = OrderTimeHelper.formatLeftTime(
                nowSeconds = currentTimeStamp,
                targetSeconds = expectTimeStamp
            )
        } else {
            rlDeliveryOverTime.visibility = View.GONE
        }
    }

    /**
     * 去除首尾空白字符并复制到剪贴板
     */
    private fun copyText(text: String) {
        val clipboardManager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Setting the text property replaces the clipboard's current content with the trimmed
        // string.
        clipboardManager.text = text.trim()
    }

    /**
     * 1. 完成状态显示：实际上门时间，实际送达时间，超时多久问题
     * 2. 未完成状态显示：预约上门时间 期望送达时间，超时显示
     */
    private fun bindTimes(order: Order) {
        // If complete_info is null, bindTimes changes nothing, even for incomplete orders, so
        // every time row keeps its previous visibility and text.
        order.complete_info?.run {
            when (order.getOrderStatus()) {
                OrderStatus.COMPLETE -> {
                    // An arrive_time of zero or less hides both the pickup time row and the pickup
                    // overtime row.
                    if (this.arrive_time > 0L) {
                        rlFetchTime.visibility = View.VISIBLE
                        tvFetchGoods.text = "实际上门时间"
                        tvFetchGoodsTime.text = OrderTimeHelper.formatFullDate(arrive_time)
                        // A positive arrive_over_time is appended as a duration after the "超"
                        // prefix. Zero or less hides the pickup overtime row.
                        if (this.arrive_over_time > 0L) {
                            rlFetchOverTime.visibility = View.VISIBLE
                            //上门超时，显示超时时长
                            tvFetchOverTime.text = OrderTimeHelper.appendLeftTime(
                                StringBuilder().append("超"),
                                this.arrive_over_time
                            )
                        } else {
                            rlFetchOverTime.visibility = View.GONE
                        }
                    } else {
                        rlFetchTime.visibility = View.GONE
                        rlFetchOverTime.visibility = View.GONE
                    }
                    // When finish_time is not positive, only rlSendTime is hidden, and
                    // rlDeliveryOverTime keeps whatever visibility it had before.
                    if (this.finish_time > 0L) {
                        rlSendTime.visibility = View.VISIBLE
                        tvPredictDelivery.text = "实际送达时间"
                        tvPredictDeliveryTime.text =
                            OrderTimeHelper.formatFullDate(finish_time)
                        if (this.complete_over_time > 0L) {
                            rlDeliveryOverTime.visibility = View.VISIBLE
                            //送达超时，显示超时时长
                            tvDeliveryOverTime.text = OrderTimeHelper.appendLeftTime(
                                StringBuilder().append("超"),
                                this.complete_over_time
                            )
                        } else {
                            rlDeliveryOverTime.visibility = View.GONE
                        }
                    } else {
                        rlSendTime.visibility = View.GONE
                    }
                }
                else -> {
                    //先展示 预约上门时间
                    rlFetchTime.visibility = View.VISIBLE
                    // The fetch row was just made visible. A null or non-positive expected pickup
                    // time hides it again.
                    val pickupTimestamp = order.expect_pickup_time
                    if (pickupTimestamp != null && pickupTimestamp > 0) {
                        tvFetchGoods.text = "预约上门时间"
                        // In this branch the pickup overtime row is hidden only when a pickup time
                        // exists.
                        rlFetchOverTime.visibility = View.GONE
                        tvFetchGoodsTime.text =
                            OrderTimeHelper.formatDeliveryTimeShort(pickupTimestamp)
                    } else {
                        rlFetchTime.visibility = View.GONE
                    }
                    //后展示 预约送达时间 or 期望送达时间
                    tvPredictDeliveryTime.text =
                        OrderTimeHelper.formatDeliveryTimeShort(order.expect_time)
                    // Booking orders label the time "预约送达时间", and every other delivery type uses
                    // "期望送达时间".
                    tvPredictDelivery.text =
                        when (order.getDeliveryType()) {
                            DeliveryType.BookingSendOrder -> "预约送达时间"
                            else -> "期望送达时间"
                        }
                    //显示期望送达时间是否超时
                    showDeliveryOverTime(
                        order = order,
                        currentTimeStamp = OrderTimeHelper.getCurrentServerTime(),
                        expectTimeStamp = order.expect_time
                    )
                }
            }
        }
    }

    // Each call replaces the click listeners, which capture this order, so taps always act on the
    // most recently bound order.
    fun bindOrder(order: Order) {
        //显示订单状态，去详情页配送跟踪
        tvOrderStatus.setOnClickListener {
            // The event is recorded on every tap. The status activity starts only when feed_back
            // is non-null.
            StatUtils.recordEvent(context, "detailpg.orderdetial click")
            order.feed_back?.let { text ->
                OrderStatusActivity.start(context, text)
            }
        }

        //订单号
        tvOrderNumber.setSpacedText(order.order_id)
        tvOrderNumCopy.setOnClickListener {
            copyText(order.order_id)
            ToastManager.getInstance().show("订单号已复制", Gravity.CENTER)
        }
        //大网运单号
        val willCopyTextColor = if (!TextUtils.isEmpty(order.sf_bill_id)) {
            tvBigNetWaybillNumber.setSpacedText(order.sf_bill_id)
            tvWaybillNumCopy.visibility = View.VISIBLE
            R.color.color_333333
        } else {
            tvBigNetWaybillNumber.text = "暂无"
            tvWaybillNumCopy.visibility = View.INVISIBLE
            R.color.color_999999
        }
        tvBigNetWaybillNumber.setTextColor(context.resources.getColor(willCopyTextColor))
        // The listener is attached even when the copy button is invisible.
        tvWaybillNumCopy.setOnClickListener {
            copyText(order.sf_bill_id)
            ToastManager.getInstance().show("大网运单号已复制", Gravity.CENTER)
        }
        //预约上门时间，期望送达时间
        bindTimes(order)
    }
}
