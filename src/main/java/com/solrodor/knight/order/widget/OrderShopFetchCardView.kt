/*
 * Card for an order at the rider pickup stage. bindOrder stores the order, fills the text, time
 * and distance, and sets the images and colors by status. It enables the slide control only when
 * the order is ARRIVED and the caller allows it. Slide progress fades in a hint text, and a
 * completed slide sends the stored order through PickupHandler to confirm pickup. A result code of
 * 0 schedules a list refresh after 300ms, while any other non-null code snaps the slider back.
 * bindOrder must run before a slide completes, or the completion does nothing.
 */
package com.solrodor.knight.order.widget

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import com.solrodor.knight.R
import com.solrodor.knight.bean.OrderCallBackModel
import com.solrodor.knight.managers.OrderListManager
import com.solrodor.knight.models.Order
import com.solrodor.knight.order.detail.PickupHandler
import com.solrodor.knight.order.display.OrderDisplayHelper
import com.solrodor.knight.order.display.OrderStatus
import com.solrodor.knight.order.ui.activity.NewOrderDetailActivity
import com.solrodor.knight.widget.SFCardView
import kotlinx.android.synthetic.main.order_item_shop_fetch_layout.view.*

/**
 * "骑士取货" 卡片
 */
class OrderShopFetchCardView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : SFCardView(context, attrs, defStyle) {

    private var order: Order? = null
    // Keeps the handler of the last completed slide so that onDetachedFromWindow can call
    // trackPage on it; it stays null until a slide completes.
    private var callManager: PickupHandler? = null

    init {
        View.inflate(context, R.layout.order_item_shop_fetch_layout, this)
        // The alpha stays 0 below 0.1 and 1 above 0.7, and rises linearly between them; for
        // example, progress 0.4 gives (0.4−0.1)/0.6 = 0.5.
        mSlideLayout.setOnSlideProgress { progress ->
            val tv = orderShopFetchText
            when {
                progress < 0.1f -> tv.alpha = 0f
                progress > 0.7f -> tv.alpha = 1f
                else -> tv.alpha = (progress - 0.1f) / 0.6f
            }
        }
        mSlideLayout.setOnSlideComplete { registerCallback() }
    }


    /**
     * 滑动完成后, 去确认取货的回调
     */
    private fun registerCallback() {
        // If no order has been bound, a completed slide does nothing.
        order?.let {
            callManager = PickupHandler(context, it)
            callManager?.confirmPickup(::handleCallResult)
        }
    }


    /**
     * 处理接口调用
     */
    private fun handleCallResult(result: OrderCallBackModel?) {
        // A null result returns early and leaves the slider in its completed position.
        if (result == null) {
            return
        }

        if (result.code == 0) {
            // 延迟 300ms 刷新订单列表
            mSlideLayout.postDelayed(OrderListRefresher, 300)
        } else {
            resetSlide()
        }
    }

    private fun resetSlide() {
        mSlideLayout.resetContentPosition()
    }

    fun bindOrder(order: Order, canSlideFetch: Boolean) {
        this.order = order

        OrderDisplayHelper.showOrderIndex(orderShopSourceText, order)
        OrderDisplayHelper.showPaymentMethod(orderWillPayText, order)
        sendShopAddressText.text = "送至: ${order.user_address}"

        orderTimeView.setOrder(order, true)

        // 距离显示
        OrderDisplayHelper.showTotalDistanceWithUnit(order, orderShopDistanceText)

        // 可以滑动不
        mSlideLayout.setEnbleSlide(OrderStatus.ARRIVED.code == order.order_status && canSlideFetch)

        // 是否已取货
        orderShopFetchImg.visibility = View.VISIBLE

        if (OrderStatus.ACCEPTED.code == order.order_status) {
            // 未点击骑士到店, 隐藏取货图片

            orderShopSourceText.setTextColor(resources.getColor(R.color.color_333333))
            orderFetchedImg.visibility = View.GONE
            orderShopFetchImg.visibility = View.INVISIBLE
        } else if (OrderStatus.ARRIVED.code == order.order_status) {
            // 已点击骑士到店, 显示 去确认取货图片

            orderShopSourceText.setTextColor(resources.getColor(R.color.color_333333))
            orderFetchedImg.visibility = View.GONE
            orderShopFetchImg.setImageResource(R.drawable.icon_order_fetch_slide)
        } else if (OrderStatus.FETCHED.code == order.order_status) {
            // 已取货, 显示 已取货图片, 文字变蓝色

            orderShopSourceText.setTextColor(resources.getColor(R.color.color_028BFE))
            orderFetchedImg.visibility = View.VISIBLE
            orderShopFetchImg.setImageResource(R.drawable.icon_order_fetched_success)
        }

        // The click handler captures this bind's order, so it opens the detail of the order now
        // shown.
        mSlideLayout.setOnChildClickListener({ view: View ->
            NewOrderDetailActivity.launch(context, order.order_id)
        })

        // 订单备注
        orderNoteLayout.visibility = if (!TextUtils.isEmpty(order.remark)) {
            orderNoteText.text = order.remark
            View.VISIBLE
        } else {
            View.GONE
        }

        // This puts the slider back at rest, so a reused card does not keep an earlier completed
        // slide.
        resetSlide()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // trackPage is called only when a slide has completed at least once while this card was in
        // use.
        callManager?.trackPage()
    }

    // A single shared Runnable; each successful pickup posts this same instance to refresh the
    // order list.
    private object OrderListRefresher : Runnable {
        override fun run() {
            OrderListManager.getInstance().updateOrderList()
        }
    }
}
