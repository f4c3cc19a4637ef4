/*
 * Single-order refresh callback that ignores its argument and has OrderListManager reload the
 * order list.
 */
package com.solrodor.knight.order.widget

import com.solrodor.knight.bean.OrderCallBackModel
import com.solrodor.knight.managers.OrderListManager

val OrderUpdateCallback = { _: OrderCallBackModel ->
    OrderListManager.getInstance().updateOrderList()
}
