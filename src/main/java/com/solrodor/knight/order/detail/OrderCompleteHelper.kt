/*
 * Completes an order and reports each outcome to the callback as an OrderCallBackModel: code 0
 * with the new status on success, or -1 with a fallback status. A successful completion of an
 * order whose pay_type is "3" opens a dialog offering to repay its credit amount. Any other
 * successful completion is reported at once. An over-distance error opens a confirmation dialog
 * that resends the request with is_force set to "1", reusing the settlement fields saved by the
 * first call. Payment runs through PayOrderGoodsTask, and a returned pay URL opens
 * ShunShouFuActivity, whose result comes back through a listener that is registered on
 * OrderOperateHelper just before that activity starts.
 */
package com.solrodor.knight.order.detail

import com.solrodor.knight.net.Code
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.text.TextUtils
import com.solrodor.commonui.toast.ToastManager
import com.solrodor.commonui.dialog.DialogHelper
import com.solrodor.knight.R
import com.solrodor.knight.ShunShouFuActivity
import com.solrodor.knight.bean.OrderCallBackModel
import com.solrodor.knight.ext.getOrderStatus
import com.solrodor.knight.models.Order
import com.solrodor.knight.models.PayUrlModel
import com.solrodor.knight.net.MotherModel
import com.solrodor.knight.order.display.OrderStatus
import com.solrodor.knight.order.task.CompleteOrderParam
import com.solrodor.knight.order.task.CompleteOrderTask
import com.solrodor.knight.order.task.PayOrderGoodsTask
import com.solrodor.knight.order.ui.activity.OrderDetailActivity
import com.solrodor.knight.util.StatUtils

class OrderCompleteHelper
(val context: Context, val order: Order, val callback: (result: OrderCallBackModel) -> Unit) {

    // Kept so that handlePayResult can close the credit dialog once the payment response arrives.
    private var payDialog: Dialog? = null
    // Set from the payment response and read later inside the activity-result listener, where it
    // chooses between the "1" and "2" branches.
    private var payType: String? = null
    private var settlementType: String? = null
    //公司名称
    private var companyName: String? = null
    //公司代码
    private var customerCode: String? = null

    fun clear() {
    }

    /**
     * ****************************************** 完成订单 任务******************************************
     */
    //确认完成
    fun complete(params: CompleteOrderParam) {
        // Saved so that a forced retry from showConfirmDialog can resend these same values.
        settlementType = params.settlement_type
        companyName = params.company_name
        customerCode = params.customer_code

        CompleteOrderTask.execute(params) { result ->
            if (result == null) {
                callback(OrderCallBackModel(-1, OrderStatus.FETCHED))
                return@execute
            }
            if (result.errno == 0) {
                if ("3" == order.pay_type) {         //到付单才弹窗
                    showCreditDialog()
                } else {
                    callback(OrderCallBackModel(0, OrderStatus.COMPLETE))
                }
            } else if (result.errno == Code.CODE_OVER_DISTANCE) {
                showConfirmDialog(result)
            } else {
                callback(OrderCallBackModel(-1, OrderStatus.FETCHED))
            }
        }
    }

    /**
     * 信用额度
     */
    private fun showCreditDialog() {
        // The context is cast to Activity, so it must be one. The pay button does not dismiss the
        // dialog; handlePayResult does that after the response.
        payDialog = DialogHelper.showTitledDualButtonDialog(
                context as Activity,
                "",
                "您完成了货到付款订单，有${order.get_user_amount}元的信用额度可以通过缴款恢复",
                "去缴纳",
                R.color.color_E7091D,
                "暂不缴纳",
                DialogInterface.OnClickListener { _, _ ->
                    payOrderGoods()
                },
                DialogInterface.OnClickListener { dialog, _ ->
                    dialog.dismiss()
                    // Declining to pay still reports the order as completed.
                    callback(OrderCallBackModel(0, OrderStatus.COMPLETE))
                })
        payDialog?.show()
    }

    /**
     * 确认送达
     */
    private fun showConfirmDialog(model: MotherModel<String>) {
        DialogHelper.showDualButtonDialog(
                context, model.errmsg ?: "", "确认送达", R.color.color_e7091d,
                "取消", DialogInterface.OnClickListener { dialog, xx ->
            StatUtils.recordEvent(context, "mainpg.arriveyes click")
            dialog.dismiss()
            // The forced request takes its other fields from the order itself. Because it goes
            // back through complete(), the same result handling applies again, including this
            // dialog if the error repeats.
            val params = CompleteOrderParam(
                    order_id = order.order_id,
                    order_status = order.order_status.toString(),
                    is_force = "1",
                    customer_code = customerCode,
                    company_name = companyName,
                    settlement_type = settlementType,
                    pic_urls = order.picUrls,
                    unpaid_money = order.price_info.unpaid_money.toString()
            )
            complete(params)
        }, DialogInterface.OnClickListener { dialog, _ ->
            StatUtils.recordEvent(context, "mainpg.arriveno click")
            dialog.dismiss()
            // Cancelling reports failure with the order's current status rather than FETCHED.
            callback(OrderCallBackModel(-1, order.getOrderStatus()))
        })
                .show()
    }

    /**
     * 调用支付货款
     */
    private fun payOrderGoods() {
        val map: HashMap<String, String> = HashMap()
        map["order_id"] = order.order_id
        // The amount is converted to cents and sent as a double string, for example "12.34"
        // becomes 1234 and then "1234.0". A null or non-numeric amount becomes "0.0".
        val price = Math.round((order.get_user_amount?.toDoubleOrNull()
                ?: 0.0) * 100).toDouble().toString()
        map["trade_amount"] = price
        PayOrderGoodsTask.execute(map) { result -> handlePayResult(result) }
    }

    private fun handlePayResult(payResult: MotherModel<PayUrlModel>?) {
        payDialog?.dismiss()

        // With no pay data the order is still reported as completed.
        if (payResult?.data == null) {
            callback(OrderCallBackModel(0, OrderStatus.COMPLETE))
            return
        }

        payType = payResult.data?.type
        // If there is data but an empty payUrl, nothing further happens and the callback is not
        // invoked.
        if (!TextUtils.isEmpty(payResult.data?.payUrl)) {
            // The listener is registered before the activity starts so that its result is routed
            // back to this helper.
            OrderOperateHelper.getInstanceLazy().setListener(object :
                    OrderOperateHelper.ActivityResultListener {
                override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
                    if (requestCode == ShunShouFuActivity.REQUEST_CODE) {
                        // A result with no data Intent is reported as completed, whatever payType
                        // is.
                        if (data == null) {
                            callback(OrderCallBackModel(0, OrderStatus.COMPLETE))
                        } else {
                            if ("1" == payType) {
                                DialogHelper.showTitledSingleButtonDialog(
                                        context, "支付成功！", "额度恢复可能会有延迟，请耐心等待", "知道了",
                                        R.color.color_333333,
                                        DialogInterface.OnClickListener { dialog, _ ->
                                            dialog.dismiss()
                                            callback(OrderCallBackModel(
                                                    0,
                                                    OrderStatus.COMPLETE
                                            ))
                                            // After the success dialog, the detail screen is
                                            // closed when it is the host.
                                            if (context is OrderDetailActivity) {
                                                context.finish()
                                            }
                                        })
                                        .show()
                            } else if ("2" == payType) {
                                // For type "2" the order's current status is reported instead of
                                // COMPLETE. Other payType values lead to no callback.
                                callback(OrderCallBackModel(0, order.getOrderStatus()))
                                ToastManager.getInstance().showToast("顺手付绑定成功")
                            }
                        }
                    }
                    // Returns true only for the payment request code, so results for other
                    // requests are left to other handlers.
                    return requestCode == ShunShouFuActivity.REQUEST_CODE
                }
            })
            ShunShouFuActivity.start(context as Activity, payResult.data?.payUrl)
        }
    }
}
