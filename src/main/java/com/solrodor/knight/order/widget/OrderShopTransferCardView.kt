/*
 * Shows a pending shop-side order transfer as a card and counts down to the transfer deadline.
 * bindOrder stores the order, fills the texts, wires the cancel, dial and detail click actions,
 * then draws the remaining time once. After that, the shared OvertimeNotifier calls
 * transferListener, which redraws the same countdown on each tick while the view is attached. When
 * server time passes the deadline, updateLeftTime asks OrderListManager to reject the transfer and
 * refresh the list. rejectSentKey holds the last order and deadline pair already sent.
 */
package com.solrodor.knight.order.widget

import android.view.Gravity
import android.content.Context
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
import com.solrodor.knight.base.BaseActivity
import com.solrodor.knight.managers.OrderListManager
import com.solrodor.knight.models.Order
import com.solrodor.knight.models.TansferOrderInfoModel
import com.solrodor.knight.net.KnightOnSubscriberListener
import com.solrodor.knight.net.MotherModel
import com.solrodor.knight.order.display.OrderDisplayHelper
import com.solrodor.knight.order.display.OvertimeNotifier
import com.solrodor.knight.order.ui.activity.NewOrderDetailActivity
import com.solrodor.knight.util.OrderTimeHelper
import com.solrodor.knight.widget.SFCardView
import com.solrodor.util.DateUtils
import java.text.DateFormat
import java.text.SimpleDateFormat

class OrderShopTransferCardView @JvmOverloads constructor(
    context: Context, 
    attrs: AttributeSet? = null, 
    defStyleAttr: Int = 0
) : SFCardView(context, attrs, defStyleAttr) {
    
    /**
     * Null until bindOrder runs, so ticks that arrive before the first bind do nothing.
     */
    private var currentOrder: Order? = null
    /**
     * Kept per view instance; binding another order or getting a new endTime yields a different
     * key, so the reject can go out again for that pair.
     */
    private var rejectSentKey: String? = null
    /**
     * The pattern has no hour field, so only the minutes and seconds of the remaining time are
     * shown.
     */
    private val timeFormat: DateFormat = SimpleDateFormat("mm:ss")
    
    init {
        inflate(context, R.layout.order_item_card_shop_transfer_layout, this)
    }
    
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Registering on attach and removing the same listener object on detach stops the notifier
        // from ticking a card that is off the window.
        OvertimeNotifier.getInstance().addListener(transferListener)
    }
    
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        OvertimeNotifier.getInstance().removeListener(transferListener)
    }

    /**
     * Does nothing when endTime is zero or negative, so the timer keeps whatever text it had.
     */
    private fun updateLeftTime(timerView: TextView, model: TansferOrderInfoModel, orderId: String) {
        val endTime = model.endTime
        if (endTime > 0) {
            var leftTimeStr = "00:00"
            val leftTime = OrderTimeHelper.getCurrentServerTime()
            // Example: endTime 1000 and server time 925 leave 75, passed to formatTime as 75000;
            // at equal times the text stays 00:00.
            if (endTime > leftTime) {
                leftTimeStr = DateUtils.formatTime(1000 * (endTime - leftTime), timeFormat)
            }
            else {
                //自动拒绝转单
                val dltaTime = leftTime - endTime
                // The reject request goes out once server time is past endTime, and only once per
                // order and endTime, so later ticks after expiry do not send it again.
                val rejectKey = "$orderId:$endTime"
                // When server time equals endTime the difference is 0, so the reject waits for a
                // tick at least one unit past the deadline.
                if (dltaTime >= 1L && rejectSentKey != rejectKey) {
                    rejectSentKey = rejectKey
                    val hashMap = HashMap<String, String>()
                    hashMap["order_id"] = orderId
                    // Missing sender fields are sent as empty strings rather than left out of the
                    // map.
                    hashMap["from_rider_id"] = model.fromRid ?: ""
                    hashMap["from_rider_name"] = model.fromRName ?: ""
                    hashMap["from_rider_phone"] = model.fromRPhone ?: ""
                    // No context and no callback are passed, so the result is not observed here,
                    // and the list refresh is requested without waiting for it.
                    OrderListManager.getInstance().rejectTransferOrder(null, hashMap, null)
                    OrderListManager.getInstance().updateOrderList()
                }
            }
            timerView.text = leftTimeStr
        }
    }
    
    /**
     * The caller must pass an order with non-null transferInfo, because the countdown below reads
     * it with !!.
     */
    fun bindOrder(order: Order) {
        currentOrder = order
        findViewById<TextView>(R.id.transferInfoText).text = "等待 ${order.transferInfo?.toRName} 接单"
        findViewById<ImageView>(R.id.transferCancelImg).setOnClickListener {
            DialogHelper.showDualButtonDialog(
                this@OrderShopTransferCardView.context,
                "是要取消转单吗？",
                "取消转单",
                0,
                "再想想",
                { dialog, _ ->
                    dialog.dismiss()
                    val hashMap = HashMap<String, String>()
                    hashMap["order_id"] = order.order_id
                    hashMap["to_rider_id"] = order.transferInfo?.toRid ?: ""
                    hashMap["to_rider_name"] = order.transferInfo?.toRName ?: ""
                    hashMap["to_rider_phone"] = order.transferInfo?.toRPhone ?: ""
                    // The context is cast to BaseActivity, so this card must be hosted in a
                    // BaseActivity.
                    OrderListManager.getInstance().cancelTransferOrder(this@OrderShopTransferCardView.context as BaseActivity<*>, hashMap, object : KnightOnSubscriberListener<String>() {
                        // The wrapper in OrderListManager already toasts the failure; the list is
                        // not refreshed.
                        override fun onfailure(th: Throwable) {
                        }
                        override fun onsuccess(model: MotherModel<String>?) {
                            // Only a reply with errno 0 and data equal to "true" counts as
                            // cancelled; any other reply gets no toast and no refresh here.
                            if (!(model == null || model.getErrno() != 0 || "true" != model.getData())) {
                                ToastManager.getInstance().showToast("转单已取消", Gravity.CENTER)
                                OrderListManager.getInstance().updateOrderList()
                            }
                        }
                    })
                },
                { dialog, _ -> dialog.dismiss() }
            ).show()
        }
        findViewById<ImageView>(R.id.transferCallImg).setOnClickListener {
            // ACTION_DIAL opens the dialer with the number filled in and leaves placing the call
            // to the user.
            this@OrderShopTransferCardView.context.startActivity(Intent("android.intent.action.DIAL", Uri.parse("tel:" + order.transferInfo?.toRPhone)))
        }

        findViewById<TextView>(R.id.orderIndexText).also {
            OrderDisplayHelper.showOrderIndex(it, order)
        }
        findViewById<TextView>(R.id.orderWillPayText).also {
            OrderDisplayHelper.showPaymentMethod(it, order)
        }
        findViewById<TextView>(R.id.orderFetchAddressText).text = "取货: ${order.shop_address}"
        findViewById<TextView>(R.id.orderSendAddressText).text = "送至: ${order.user_address}"
        findViewById<OrderTimeView>(R.id.orderTimeView).setOrder(order, false)
        // Draws the countdown at once so the card does not show stale time until the first tick.
        updateLeftTime(findViewById<TextView>(R.id.transferLeftTimeText), order.transferInfo!!, order.order_id)
        setOnClickListener {
            NewOrderDetailActivity.launch(this@OrderShopTransferCardView.context, order.order_id)
        }
        
        findViewById<LinearLayout>(R.id.orderNoteLayout).apply {
            // Both branches set visibility, so a rebound card never keeps the note of an earlier
            // order.
            if (!TextUtils.isEmpty(order.remark)) {
                visibility = View.VISIBLE
                this@OrderShopTransferCardView.findViewById<TextView>(R.id.orderNoteText).text = order.remark
            }
            else {
                visibility = View.GONE
            }
        }
    }
    
    /**
     * Kept as one field so the same object is added and removed; it reads currentOrder on each
     * tick, so it follows the latest bindOrder.
     */
    private val transferListener = object : OvertimeNotifier.Listener {
        override fun onTick() {
            currentOrder?.let { 
                updateLeftTime(
                    findViewById<TextView>(R.id.transferLeftTimeText),
                    it.transferInfo!!, it.order_id) }
        }
    }
}
