/*
 * Sends a grab or accept request for an order and turns the server reply into a toast, a
 * price-change confirmation dialog or an order-grabbed bus event. The two callbacks passed to
 * grabOrder are kept in fields so that confirming the dialog can resend the request with the same
 * callbacks. A later grabOrder call replaces them, so a pending dialog retry would use the newer
 * callbacks.
 */
package com.solrodor.knight.order.detail

import com.solrodor.knight.net.Code
import android.content.Context
import android.content.DialogInterface
import android.view.Gravity
import com.solrodor.commonui.toast.ToastManager
import com.solrodor.commonui.dialog.DialogHelper
import com.solrodor.knight.R
import com.solrodor.knight.global.AppEvent
import com.solrodor.knight.managers.BusMessageManager
import com.solrodor.knight.models.FailedInfo
import com.solrodor.knight.models.GrabOrderModel
import com.solrodor.knight.models.MarketType
import com.solrodor.knight.net.MotherModel
import com.solrodor.knight.order.task.GrabOrderParam
import com.solrodor.knight.order.task.GrabOrderTask
import com.solrodor.knight.util.StatUtils

class GrabOrderHelper {

    private var successCallback: (() -> Unit)? = null
    private var resultCallback: ((data: GrabOrderModel?) -> Unit)? = null

    fun grabOrder(context: Context,
                  orderId: String,
                  settlement_reward: String,
                  marketType: Int,
                  burst_reward: String,
                  successCallback: (() -> Unit)?,
                  resultCallback: ((data: GrabOrderModel?) -> Unit)?) {

        // Stored before sending so that the retry from forwardPriceChangeDialog can pass these
        // same callbacks back into grabOrder.
        this.successCallback = successCallback
        this.resultCallback = resultCallback

        // This fires before the request is sent, whatever the outcome, not after a confirmed grab.
        successCallback?.invoke()
        val param = GrabOrderParam(orderId, settlement_reward, burst_reward)
        // resultCallback gets the payload before any branching, even when the reply is null or has
        // an error code, so the caller sees every outcome.
        GrabOrderTask.execute(param) { data: MotherModel<GrabOrderModel>? ->
            resultCallback?.invoke(data?.data)
            if (data != null) {
                when (data.errno) {
                    0 -> {
                        // errno 0 with success other than "1" means the server refused the order
                        // at the original price.
                        if (data.data.success != "1") { // 失败回执
                            // Missing amounts fall back to 0, so a retry from the dialog would
                            // then send "0".
                            val originAmount = data.data?.failed_info?.settlement_reward?:0
                            val finalAmount = data.data?.failed_info?.burst_reward ?: 0
                            forwardPriceChangeDialog(
                                context,
                                orderId,
                                originAmount.toString(),
                                finalAmount.toString(),
                                marketType,
                                data.data?.failed_info
                            )
                            // Returning here skips notifyOrderGrabbed, so a refused grab posts no
                            // bus event. If failed_info is null, nothing is shown at all.
                            return@execute
                        }
                        val msg = if (marketType == MarketType.Grab.value) "抢单成功" else "接单成功"
                        ToastManager.getInstance().showToast(msg)
                    }
                    // An already robbed order shows no toast but still falls through to
                    // notifyOrderGrabbed.
                    Code.CODE_ORDER_ROBBED -> {
                    }
                    // 其他错误码不做处理
                    else -> {
                        // Any other error code ends silently, with no toast and no event.
                        return@execute
                    }
                }
                notifyOrderGrabbed(orderId)
            } else { // 接单失败
                // Only a null reply reaches here, and it gets the centered failure toast.
                val msg = if (marketType == MarketType.Grab.value) "抢单失败" else "接单失败"
                ToastManager.getInstance().showToast(msg, Gravity.CENTER)
            }
        }
    }

    /**
     * 上价接单金额改变Dialog
     */
    private fun forwardPriceChangeDialog(context: Context,
                                         order_id: String,
                                         originAmount: String,
                                         finalAmount: String,
                                         marketType: Int,
                                         failed_info: FailedInfo?) {
        if (failed_info != null) {
            // The dialog title is the server's failed_info.msg.
            DialogHelper.showTitledDualButtonDialog(context, failed_info.msg,
                "因平台加价策略调整导致订单收入变化，是否确认接单？",
                "确认接单", R.color.color_E7091D,
                "不接单",
                DialogInterface.OnClickListener { dialog, which ->
                    dialog.dismiss()
                    StatUtils.recordEvent(context, "mkt.moneydown.popup.yes click")
                    // The retry sends failed_info's settlement_reward as the settlement reward and
                    // its burst_reward as the burst reward, so 10 and 8 give a request with "10"
                    // and "8". The reply goes through the same branches and may open this dialog
                    // again.
                    grabOrder(
                        context,
                        order_id,
                        originAmount,
                        marketType,
                        finalAmount,
                        successCallback,
                        resultCallback
                    )
                },
                DialogInterface.OnClickListener { dialog, which ->
                    dialog.dismiss()
                    StatUtils.recordEvent(context, "mkt.moneydown.popup.no click")
                }).show()
            // This is recorded once per display, right after show, and apart from the yes and no
            // clicks.
            StatUtils.recordEvent(context, "mkt.moneydown.popup click")
        }
    }


     fun notifyOrderGrabbed(orderId: String) {
        // Posts the order id with the OrderGrab event type for any bus subscribers.
        BusMessageManager.getInstance().notifyMsg(AppEvent.EventType.OrderGrab, orderId)
    }
}
