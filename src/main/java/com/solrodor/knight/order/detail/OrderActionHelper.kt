/*
 * Finishes an order from its detail screen and reports the outcome through the callback passed to
 * start. start takes one of three routes: a completion-code dialog when need_check_complete_code
 * is 1, a payment-result query when pictures were delivered or money is unpaid, and otherwise a
 * direct completion through OrderCompleteHelper. An accepted code clears the flag and calls start
 * again, so the order then falls through to the payment or completion route. start must run first,
 * because every dialog and task callback calls the lateinit refreshCallback.
 */
package com.solrodor.knight.order.detail

import android.content.Context
import android.net.Uri
import android.view.Gravity
import android.view.KeyEvent
import com.solrodor.commonui.toast.ToastManager
import com.solrodor.dns.RequestManager
import com.solrodor.knight.R
import com.solrodor.knight.base.BaseActivity
import com.solrodor.knight.bean.OrderCallBackModel
import com.solrodor.knight.ext.getDeliveredPicCount
import com.solrodor.knight.ext.getOrderStatus
import com.solrodor.knight.models.Order
import com.solrodor.knight.models.PayResult
import com.solrodor.knight.net.MotherModel
import com.solrodor.knight.order.display.OrderStatus
import com.solrodor.knight.order.popup.OrderPayPopup
import com.solrodor.knight.order.task.CheckCodeTask
import com.solrodor.knight.order.task.CompleteOrderParam
import com.solrodor.knight.order.task.PayDeliveryCostResultTask
import com.solrodor.knight.order.task.PayResultParam
import com.solrodor.knight.order.task.ReSendCodeTask
import com.solrodor.knight.order.ui.activity.OrderFlowActivity
import com.solrodor.knight.util.StatUtils
import com.solrodor.knight.widget.InputCodeDialog
import com.solrodor.knight.widget.VerificationCodeDialog
import com.solrodor.util.DialUtils

/**
 * The dialog and popup paths cast context to BaseActivity, so those paths need an activity of that
 * type. The order itself is changed when a completion code is accepted.
 */
class OrderActionHelper(private val context: Context, private val order: Order) {
    private var loadingDialog: VerificationCodeDialog? = null
    private var sendCodeDialog: InputCodeDialog? = null

    private var completeOrderHandler: OrderCompleteHelper? = null
    private lateinit var refreshCallback: (OrderCallBackModel) -> Unit

    private var payPopup: OrderPayPopup? = null


    /**
     * Asks RequestManager to cancel whatever it holds under this class's fully qualified name.
     */
    fun trackPage() {
        RequestManager.getInstance().cancel(javaClass.name)
    }

    fun start(refresh: (OrderCallBackModel) -> Unit) {
        refreshCallback = refresh
        // Example: with the flag at 0, no delivered pictures and unpaid_money 0, the order
        // completes directly; with unpaid_money 5, the payment result is queried first.
        if (order.need_check_complete_code == 1) {
            //需要验证码
            showCompleteCodeDialog()
        } else {
            if (order.getDeliveredPicCount() > 0 || order.price_info.unpaid_money > 0) {
                queryPayResult()
            } else {
                // The helper is built once and reused, keeping the callback it received on its
                // first creation.
                if (completeOrderHandler == null) {
                    completeOrderHandler = OrderCompleteHelper(context, order, refreshCallback)
                }
                val param = CompleteOrderParam(order.order_id, order.order_status.toString(), pic_urls = order.picUrls, unpaid_money = order.price_info.unpaid_money.toString())
                completeOrderHandler?.complete(param)
            }
        }
    }

    private fun queryPayResult() {
        val param = PayResultParam(order.order_id, "")
        PayDeliveryCostResultTask.execute(param) {
            // A null response or a nonzero errno reports code -1 with the order's current status.
            if (it == null || it.errno != 0) {
                refreshCallback(OrderCallBackModel(-1, getOrderStatus(order)))
                return@execute
            }
            val data = it.data
            if (data != null) {
                if (data.payresult == PayResult.Success.value) {
                    //支付完成
                    refreshCallback(OrderCallBackModel(0, OrderStatus.COMPLETE))
                } else if (data.payresult == PayResult.Processing.value) {
                    //支付处理中
                    refreshCallback(OrderCallBackModel(0, getOrderStatus(order),"正在支付中，请稍后重试！"))
                } else if (data.payresult == PayResult.Unpaid.value
                        || data.payresult == PayResult.Failed.value) {
                    // For Unpaid or Failed, an order without delivered pictures gets the pay popup
                    // over the window's decor view, and one with pictures opens the order flow
                    // activity. Null data or any other payresult produces no callback.
                    if (order.getDeliveredPicCount() == 0) {
                        payPopup = OrderPayPopup(context as BaseActivity<*>,order){
                            refreshCallback(it)
                        }
                        payPopup?.showAtLocation((context as BaseActivity<*>).window.decorView, Gravity.NO_GRAVITY, 0, 0)
                    }else{
                        OrderFlowActivity.start(context, order, refreshCallback)
                    }
                }
            }
        }
    }

    private fun showCompleteCodeDialog() {
        // The dialog is built once, so a repeated start with the flag set only shows it again.
        if (loadingDialog == null) {
            loadingDialog = VerificationCodeDialog.Builder(context as BaseActivity<*>)
                    .setTitle(context.getString(R.string.send_code_title))
                    .setRule(context.getString(R.string.send_code_rule))
                    .setInputCallback {
                        // Each entered code is sent with order_id. A rejected code shows the
                        // server's errmsg as the dialog tip, or an empty tip if errmsg is null.
                        val hashMap = HashMap<String, String>()
                        hashMap["order_id"] = order.order_id
                        hashMap["complete_code"] = it
                        checkCompleteCode(hashMap)
                    }
                    .setRuleClickCallback { _, dialog ->
                        StatUtils.recordEvent(context, "order.detail.send.code click")
                        // When the contact dialog is dismissed, its listener shows this dialog
                        // again.
                        dialog.resetInput()
                        sendCodeDialog = createContactDialog(dialog)
                    }
                    .setCloseClickCallback { _, _ ->
                        refreshCallback(OrderCallBackModel(-1, getOrderStatus(order)))
                    }
                    .build()
            // A back press reports -1 on key-up only, and returning false lets the dialog handle
            // the key as usual.
            loadingDialog?.setOnKeyListener { _, keyCode, event ->
                if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                    refreshCallback(OrderCallBackModel(-1, getOrderStatus(order)))
                }
                return@setOnKeyListener false
            }
        }
        loadingDialog?.show()
    }

    private fun onCompleteCodeResult(model: MotherModel<String>?) {
        if (model != null && model.errno == 0) {
            loadingDialog?.dismiss()
            // The flag is cleared and start rerun only for FETCHED or ARRIVED_USER orders. In
            // other statuses the dialog closes with no callback.
            if (order.order_status == OrderStatus.FETCHED.code || order.order_status == OrderStatus.ARRIVED_USER.code) {
                order.need_check_complete_code = 0
                start(refreshCallback)
            }
        }
    }

    private fun onSendCodeResult(model: MotherModel<String>?) {
        if (model != null && model.errno == 0) {
            ToastManager.getInstance().show("已发送短信", Gravity.CENTER)
            sendCodeDialog?.startCountdown()
        }
    }

    private fun checkCompleteCode(map: HashMap<String, String>) {
        CheckCodeTask.execute(map) {
            if (it == null || it.errno != 0) {
                updateLoadingMessage(it?.errmsg ?: "")
            } else {
                onCompleteCodeResult(it)
            }
        }
    }

    private fun requestResendCode(map: HashMap<String, String>) {
        ReSendCodeTask.execute(map) {
            // A null response is dropped, and a nonzero errno is ignored inside onSendCodeResult.
            if (it != null)
                onSendCodeResult(it)
        }
    }

    private fun updateLoadingMessage(message: String) {
        loadingDialog?.showTip(message)
    }

    private fun createContactDialog(dialog: VerificationCodeDialog): InputCodeDialog {
        val codeDialog = InputCodeDialog.Builder(context as BaseActivity<*>, false)
                .setPhoneCallback {
                    val tel = "tel:$it"
                    // Dial failures are swallowed, so nothing is shown when the dial intent cannot
                    // start.
                    try {
                        context.startActivity(DialUtils.createDialIntent(Uri.parse(tel)))
                    } catch (ignore: Exception) {
                    }
                }
                .setClickCallback { _, _ ->
                    val map = HashMap<String, String>()
                    // Only order_id is sent. On success a toast appears and the dialog's countdown
                    // starts.
                    map["order_id"] = order.order_id
                    requestResendCode(map)
                }
                .build()
        codeDialog.setOnDismissListener {
            dialog.show()
        }
        codeDialog.show()
        return codeDialog
    }

}
