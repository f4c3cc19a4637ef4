/*
 * Single shared task that asks the order list manager to refresh.
 */
package com.solrodor.knight.order.widget

import com.solrodor.knight.managers.OrderListManager

object OrderListRefreshRunnable : Runnable {
    override fun run() = OrderListManager.getInstance().updateOrderList()
}
