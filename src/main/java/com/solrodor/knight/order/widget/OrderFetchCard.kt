/*
 * Shows one order as a card: index, payment method, delivery address, time or a sub view, distance
 * and remark, with a slide-to-pick-up gesture. bindOrder stores the order and fills the views, and
 * each card that is bound again is put back to its start position. Finishing the slide builds a
 * PickupHandler that confirms pickup, and its result either refreshes the order list after 300 ms
 * or resets the slider. When the view leaves the window, the last handler is asked to track the
 * page.
 */
package com.solrodor.knight.order.widget

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import com.solrodor.knight.R
import com.solrodor.knight.bean.OrderCallBackModel
import com.solrodor.knight.models.Order
import com.solrodor.knight.order.detail.PickupHandler
import com.solrodor.knight.order.display.OrderDisplayHelper
import com.solrodor.knight.order.display.OrderStatus
import com.solrodor.knight.order.ui.activity.NewOrderDetailActivity
import com.solrodor.knight.widget.SFCardView
import kotlinx.android.synthetic.main.order_item_fetch_layout.view.*

class OrderFetchCard : SFCardView {

    // Null until bindOrder runs; a slide finished before that creates no handler.
    private var order: Order? = null
    // Replaced on each finished slide, and the latest one is used in onDetachedFromWindow.
    private var orderCallbackRequest: PickupHandler? = null

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : super(context, attrs, defStyleAttr) {
        View.inflate(context, R.layout.order_item_fetch_layout, this)
        // The text fades in over slide progress from 0.1 to 0.7; for example, 0.4 gives an alpha
        // of (0.4-0.1)/0.6 = 0.5.
        slideLayout.setOnSlideProgress{ progress ->
            if (progress < 0.1f) {
                orderFetchText.alpha = 0.0f
            } else if (progress > 0.7f) {
                orderFetchText.alpha = 1.0f
            } else {
                orderFetchText.alpha = (progress - 0.1f) / 0.6f
            }
        }
        slideLayout.setOnSlideComplete { this.bindOrderCallback() }
    }

    private fun bindOrderCallback() {
        orderCallbackRequest = order?.let { order ->
            PickupHandler(context, order).apply {
                confirmPickup { this@OrderFetchCard.onOrderCallBack(it) }
            }
        }
    }

    private fun onOrderCallBack(model: OrderCallBackModel?) {
        model?.let {
            // Code 0 schedules a list refresh; any other code snaps the slider back so the gesture
            // can be tried again. A null model changes nothing.
            if (0 == it.code) {
                slideLayout.postDelayed(OrderListRefreshRunnable, 300L)
            } else {
                this.resetSlide()
            }
        }
    }

    private fun resetSlide() {
        slideLayout.resetContentPosition()
    }

    fun bindOrder(order: Order, showTime: Boolean, showFetch: Boolean, orderIds: String) {

        this.order = order

        OrderDisplayHelper.showOrderIndex(orderSourceText, order)

        // 预计消费
        OrderDisplayHelper.showPaymentMethod(orderWillPayText, order)

        // 送抵地址
        sendAddressText.text = "送至: ${order.user_address}"

        // 展示时间
        if (showTime.not()) {
            timeAndDistanceLayout.visibility = View.GONE
            subView.visibility = View.VISIBLE
        } else {
            orderTimeView.setOrder(order, true)
            timeAndDistanceLayout.visibility = View.VISIBLE
            subView.visibility = View.GONE
            // 路程
            OrderDisplayHelper.showTotalDistance(order, orderDistanceText)
        }

        // 是否显示滑动
        var isShowSlide = OrderStatus.ARRIVED.code == order.order_status

        slideLayout.setEnbleSlide(isShowSlide && showFetch)
        orderFetchImg.visibility = if (isShowSlide && showFetch) View.VISIBLE else View.INVISIBLE

        // Captures this order and orderIds; binding again replaces the listener.
        slideLayout.setOnChildClickListener {
            NewOrderDetailActivity.launch(context, order.order_id, orderIds)
        }

        //remark
        var bRemark = true
        // A null or empty remark hides the whole note row, and the previous text stays in the
        // hidden view.
        if (TextUtils.isEmpty(order.remark)){
            bRemark = false
        } else {
            orderNoteText.text = order.remark
        }
        orderNoteLayout.visibility = if (bRemark) View.VISIBLE else View.GONE

        // Recycled cards would otherwise keep the slide position left from a previous order.
        this.resetSlide()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        orderCallbackRequest?.trackPage()
    }
}
