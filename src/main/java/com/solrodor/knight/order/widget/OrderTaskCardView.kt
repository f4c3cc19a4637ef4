/*
 * Shows one task as a title above exactly one of four card types. The card is chosen from the
 * order count, the transfer state, the order status and the rider mode. bindTaskCard first resets
 * every child to a default, then picks a card and passes the order data to it. Only the chosen
 * card is bound; the hidden ones keep whatever they last showed.
 */
package com.solrodor.knight.order.widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.solrodor.knight.R
import com.solrodor.knight.managers.RiderManager
import com.solrodor.knight.models.OrderTaskCardModel
import com.solrodor.knight.order.display.OrderStatus

/**
 * 任务卡片视图
 */
class OrderTaskCardView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {
    
    init {
        LayoutInflater.from(context).inflate(R.layout.order_task_card_view_layout, this, true)
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
    }
    
    /**
     * The reset comes first because the same view is rebound with different models; without it, a
     * card shown for an earlier task could stay visible.
     */
    fun bindTaskCard(model: OrderTaskCardModel) {
        findViewById<TextView>(R.id.orderTaskText).text = model.taskName
        findViewById<TextView>(R.id.orderTaskText).visibility = View.VISIBLE
        findViewById<OrderCardView>(R.id.orderCardView).visibility = View.VISIBLE
        findViewById<OrderTransferCardView>(R.id.orderTransferView).visibility = View.GONE
        findViewById<OrderShopTransferCardView>(R.id.orderShopTransferView).visibility = View.GONE
        findViewById<OrderShopFetchCardView>(R.id.orderShopFetchView).visibility = View.GONE
        
        // Two or more orders always go to the multi-order card, even if some carry transferInfo;
        // the list must not be empty, since the other branch reads orders[0].
        if (model.orders.size > 1) {
            findViewById<OrderCardView>(R.id.orderCardView).setOrders(model.orders)
        }
        else {
            val order = model.orders[0]
            if (order.transferInfo != null) {
                findViewById<OrderCardView>(R.id.orderCardView).visibility = View.GONE
                // Both rider checks must hold for the shop variant; otherwise a transfer uses the
                // generic transfer card, and the task title stays visible.
                if (RiderManager.getInstance().isZhudianRider() && RiderManager.getInstance().isShopUI()) {
                    findViewById<TextView>(R.id.orderTaskText).visibility = View.GONE
                    findViewById<OrderShopTransferCardView>(R.id.orderShopTransferView).visibility = View.VISIBLE
                    findViewById<OrderTransferCardView>(R.id.orderTransferView).visibility = View.GONE
                    findViewById<OrderShopTransferCardView>(R.id.orderShopTransferView).bindOrder(order)
                }
                else {
                    findViewById<OrderTransferCardView>(R.id.orderTransferView).visibility = View.VISIBLE
                    findViewById<OrderShopTransferCardView>(R.id.orderShopTransferView).visibility = View.GONE
                    findViewById<OrderTransferCardView>(R.id.orderTransferView).bindOrder(order)
                }
            }
            else {
                //单店配卡片
                if (RiderManager.getInstance().isZhudianRider() && RiderManager.getInstance().isShopUI() && (order.order_status == OrderStatus.ACCEPTED.code
                                || order.order_status == OrderStatus.ARRIVED.code
                                        || (RiderManager.getInstance().isInShop() && order.order_status == OrderStatus.FETCHED.code))) {
                    // Reached for ACCEPTED or ARRIVED, and for FETCHED only while the rider is in
                    // the shop; for example, a FETCHED order away from the shop falls through to
                    // the ordinary card.
                    findViewById<OrderShopFetchCardView>(R.id.orderShopFetchView).visibility = View.VISIBLE
                    findViewById<OrderCardView>(R.id.orderCardView).visibility = View.GONE
                    // The second argument is true only for ARRIVED, so ACCEPTED and FETCHED orders
                    // bind with false.
                    findViewById<OrderShopFetchCardView>(R.id.orderShopFetchView).bindOrder(order, order.order_status == OrderStatus.ARRIVED.code)
                    //隐藏到店上岗的提示文案
                    findViewById<TextView>(R.id.orderTaskText).visibility = View.GONE
                }
                else {
                    // Ordinary single-order card; in this branch the task title stays visible.
                    findViewById<OrderCardView>(R.id.orderCardView).setOrder(order)
                }
            }
        }
    }
}
