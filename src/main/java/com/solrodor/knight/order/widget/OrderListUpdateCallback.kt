/*
 * Ignores its OrderCallBackModel and asks OrderListManager's instance to reload the order list.
 */
package com.solrodor.knight.order.widget

import com.solrodor.knight.bean.OrderCallBackModel
import com.solrodor.knight.managers.OrderListManager

val OrderListUpdateCallback = { _: OrderCallBackModel ->
    OrderListManager.getInstance().updateOrderList()
}
