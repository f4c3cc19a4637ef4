/*
 * Completes an order from the retry tap once nothing is unpaid, and sends it to payment otherwise.
 * On first use it creates the activity's OrderCompleteHelper, whose callback hides the submit
 * layout's loading, forwards the result to OrderFlowActivity.resultCallback and finishes the
 * activity on COMPLETE. It then builds a CompleteOrderParam from the order and calls complete.
 */
package com.solrodor.knight.order.ui.activity

import com.solrodor.knight.R
import com.solrodor.knight.bean.OrderCallBackModel
import com.solrodor.knight.models.PriceInfo
import com.solrodor.knight.order.detail.OrderCompleteHelper
import com.solrodor.knight.order.display.OrderStatus
import com.solrodor.knight.order.task.CompleteOrderParam
import com.solrodor.widget.loadingstate.LoadingStateLayout

class SubmitOrderAction(
    private val priceInfo: PriceInfo,
    private val listener: LoadingRetryListener
) : () -> Unit {

    override fun invoke() {
        submit()
    }

    private fun submit() {
        val order = listener.order

        // A value of 0 or below falls through to completion; an unpaid amount of 5 goes to
        // payOrder and stops here.
        if (priceInfo.unpaid_money > 0) {
            listener.activity.payOrder(order)
            return
        }

        val activity = listener.activity

        // 如果还没创建 OrderCompleteHelper，现在创建
        if (activity.orderCompleteHelper == null) {
            // Built only once and kept on the activity, so later submits reuse this callback and
            // the order it captured first.
            activity.orderCompleteHelper = OrderCompleteHelper(
                activity,
                order,
                object : Function1<OrderCallBackModel, Unit> {
                    override fun invoke(orderCallBackModel: OrderCallBackModel) {
                        activity.findViewById<LoadingStateLayout>(R.id.submitLayout).hideLoading()

                        // 调用回调
                        OrderFlowActivity.resultCallback?.invoke(orderCallBackModel)

                        // 如果订单完成则关闭 activity
                        if (orderCallBackModel.state == OrderStatus.COMPLETE) {
                            activity.finish()
                        }
                    }
                }
            )
        }

        // 创建完成订单参数
        val param = CompleteOrderParam(
            order.order_id,
            order.order_status.toString(),
            "0",
            pic_urls = order.picUrls, // 图片地址
            unpaid_money = order.price_info.unpaid_money.toString() // 未收金额
        )

        // 调用完成订单
        activity.orderCompleteHelper?.complete(param)
    }
}
