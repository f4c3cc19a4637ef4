/*
 * Callback for an OrderCallBackModel that ignores the model and refreshes rider info, then the
 * order list, in that order.
 */
package com.solrodor.knight

import com.solrodor.knight.bean.OrderCallBackModel
import com.solrodor.knight.managers.OrderListManager
import com.solrodor.knight.managers.RiderManager

internal object UpdateRiderAndOrdersCallback : Function1<OrderCallBackModel, Unit> {
    override fun invoke(it: OrderCallBackModel) {
        RiderManager.getInstance().updateRiderInfo()
        OrderListManager.instance.updateOrderList()
    }
}
