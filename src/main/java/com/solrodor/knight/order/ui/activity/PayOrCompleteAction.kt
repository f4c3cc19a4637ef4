package com.solrodor.knight.order.ui.activity

import com.solrodor.knight.ext.getPayMethod
import com.solrodor.knight.models.PayMethodEnum
import com.solrodor.knight.models.PriceInfo

/**
 * Pays the order while money is unpaid and the pay method is not collect-pay, otherwise completes it.
 */
class PayOrCompleteAction(
    private val priceInfo: PriceInfo,
    private val listener: LoadingRetryListener
) : () -> Unit {

    override fun invoke() {
        proceed()
    }

    private fun proceed() {
        // Collect-pay orders skip payment even with money unpaid; zero or negative unpaid money
        // always completes directly.
        if (priceInfo.unpaid_money > 0 && getPayMethod(listener.order) != PayMethodEnum.CollectPay) {
            listener.activity.payOrder(listener.order)
        } else {
            listener.activity.completeOrder(listener.order)
        }
    }
}
