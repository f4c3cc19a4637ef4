/*
 * Renders a card for an order being handed to another rider: the target rider's name, cancel and
 * call buttons, order index, payment, addresses, notes and a countdown until the handoff ends.
 * bindOrder fills everything and wires the clicks. After that, while the card is attached to a
 * window, each OrderTimeNotifier tick reruns updateCountdown for the stored order. Once the
 * countdown passes its end time, the card sends a reject request once per order and deadline and
 * asks OrderListManager to refresh the list.
 */
package com.solrodor.knight.order.widget

import android.view.Gravity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.solrodor.commonui.toast.ToastManager
import com.solrodor.commonui.dialog.DialogHelper
import com.solrodor.knight.R
import com.solrodor.knight.ResourceIds
import com.solrodor.knight.base.BaseActivity
import com.solrodor.knight.managers.OrderListManager
import com.solrodor.knight.models.Order
import com.solrodor.knight.models.TansferOrderInfoModel
import com.solrodor.knight.net.KnightOnSubscriberListener
import com.solrodor.knight.net.MotherModel
import com.solrodor.knight.order.display.OrderDisplayHelper
import com.solrodor.knight.order.display.OvertimeNotifier as OrderTimeNotifier
import com.solrodor.knight.order.ui.activity.NewOrderDetailActivity
import com.solrodor.knight.util.OrderTimeHelper
import com.solrodor.knight.widget.SFCardView
import com.solrodor.util.TimeUtils
import java.text.DateFormat
import java.text.SimpleDateFormat

class OrderTransferCardView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : SFCardView(context, attrs, defStyleAttr) {

    private var order: Order? = null

    /**
     * Holds "orderId:endTime" of the last reject sent, so ticks after the deadline do not send it
     * again; a new order or a changed deadline gives a new key.
     */
    private var rejectSentKey: String? = null

    /**
     * Formats only the minutes and seconds of the remaining time.
     */
    private val timeFormat: DateFormat = SimpleDateFormat("mm:ss")

    init {
        View.inflate(context, R.layout.order_item_card_transfer_layout, this)
    }

    /**
     * Precondition: order.transferInfo must be non-null, because updateCountdown is called with it
     * through !! and throws otherwise.
     */
    fun bindOrder(order: Order) {
        this.order = order
        this.findViewById<TextView>(ResourceIds.ViewIds.transferInfoText).text = "等待 ${order.transferInfo?.toRName} 接单"
        this.findViewById<ImageView>(ResourceIds.ViewIds.transferCancelImg).setOnClickListener {
            DialogHelper.showDualButtonDialog(context, "是要取消转单吗？", "取消转单", 0, "再想想", DialogInterface.OnClickListener { di, i ->
                di.dismiss()
                val map = HashMap<String, String>()
                map["order_id"] = order.order_id
                map["to_rider_id"] = order.transferInfo?.toRid ?: ""
                map["to_rider_name"] = order.transferInfo?.toRName ?: ""
                map["to_rider_phone"] = order.transferInfo?.toRPhone ?: ""
                // The click context is cast to BaseActivity, so the card must sit in a
                // BaseActivity. Only errno 0 with data "true" shows the toast and reloads the
                // list; any other reply, or a failure, leaves the screen unchanged.
                OrderListManager.getInstance().cancelTransferOrder(context as BaseActivity<*>, map, object : KnightOnSubscriberListener<String>() {

                    override fun onsuccess(model: MotherModel<String>?) {
                        model?.let {
                            if (model.errno == 0) {
                                if ("true" == model.data) {
                                    ToastManager.getInstance().show("转单已取消", Gravity.CENTER)
                                    OrderListManager.getInstance().updateOrderList()
                                }
                            }
                        }
                    }

                    override fun onfailure(t: Throwable) {
                    }
                })
            }, DialogInterface.OnClickListener { dialog, which ->
                dialog.dismiss()
            }).show()
        }
        this.findViewById<ImageView>(ResourceIds.ViewIds.transferCallImg).setOnClickListener {
            // ACTION_DIAL opens the dialer with the target rider's number filled in; it does not
            // place the call.
            context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:${order.transferInfo?.toRPhone}")))
        }
        OrderDisplayHelper.showOrderIndex(findViewById<TextView>(ResourceIds.ViewIds.orderIndexText), order)
        OrderDisplayHelper.showPaymentMethod(findViewById<TextView>(ResourceIds.ViewIds.orderWillPayText), order)
        this.findViewById<TextView>(ResourceIds.ViewIds.orderFetchAddressText).text = "取货: ${order.shop_address}"
        this.findViewById<TextView>(ResourceIds.ViewIds.orderSendAddressText).text = "送至: ${order.user_address}"
        (this.findViewById<OrderTimeView>(ResourceIds.ViewIds.orderTimeView)).setOrder(order, false)
        updateCountdown(this.findViewById<TextView>(ResourceIds.ViewIds.transferLeftTimeText), order.transferInfo!!, order.order_id)
        this.setOnClickListener {
            NewOrderDetailActivity.Launcher.launch(context, order.order_id)
        }
        this.findViewById<LinearLayout>(ResourceIds.ViewIds.orderNoteLayout).run {
            // isEmpty treats both null and "" as no note and hides the whole note row.
            if (TextUtils.isEmpty(order.remark)) {
                visibility = View.GONE
            } else {
                visibility = View.VISIBLE
                this@OrderTransferCardView.findViewById<TextView>(ResourceIds.ViewIds.orderNoteText).text = order.remark
            }
        }
    }

    private fun updateCountdown(textView: TextView, tansferOrderInfoModel: TansferOrderInfoModel, orderId: String) {
        val endTime = tansferOrderInfoModel.endTime
        // An endTime of 0 or less skips the update and leaves the text as it was.
        if (endTime > 0) {
            val startTime = OrderTimeHelper.getCurrentServerTime()
            var countTime = "00:00"
            if (endTime > startTime) {
                val leftTime = endTime - startTime
                // endTime and the server time are treated as seconds and scaled by 1000 to
                // milliseconds; for example, 75 seconds left gives 75000 ms, shown as 01:15.
                countTime = TimeUtils.millis2String(1000L * leftTime, timeFormat)
            } else if (startTime - endTime >= 1L && rejectSentKey != "$orderId:$endTime") {
                // Past the deadline: reject the transfer and refresh the list
                rejectSentKey = "$orderId:$endTime"
                val map = HashMap<String, String>()
                // The reject is sent on the first tick past endTime for this order and deadline;
                // later ticks just show 00:00.
                map["order_id"] = orderId
                map["from_rider_id"] = tansferOrderInfoModel.fromRid ?: ""
                map["from_rider_name"] = tansferOrderInfoModel.fromRName ?: ""
                map["from_rider_phone"] = tansferOrderInfoModel.fromRPhone ?: ""
                OrderListManager.getInstance().rejectTransferOrder(null, map, null)
                OrderListManager.getInstance().updateOrderList()
            }
            // When endTime equals the server time, neither branch runs and 00:00 is shown, as on
            // every tick past the deadline.
            textView.text = countTime
        }
    }

    private val refreshListener = object : OrderTimeNotifier.Listener {
        override fun onTick() {
            order?.let {
                // Reuses the stored order, so ticks before the first bindOrder do nothing.
                updateCountdown(findViewById<TextView>(ResourceIds.ViewIds.transferLeftTimeText), it.transferInfo!!, it.order_id)
            }
        }

    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Registration lasts only while the card is attached; detaching removes the listener, so
        // the singleton stops calling into this view.
        OrderTimeNotifier.getInstance().addListener(refreshListener)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        OrderTimeNotifier.getInstance().removeListener(refreshListener)
    }
}
