/*
 * Drives a courier's pickup confirmation for one order, choosing between a pickup-code check, a
 * payment check, an order-flow screen and a direct pickup request. confirmPickup stores the
 * caller's refresh callback, and every later branch reports its outcome through it as an
 * OrderCallBackModel carrying a result code and an order status. A valid code clears the order's
 * code requirement and re-enters confirmPickup so the next step can run. The code dialog and the
 * call dialog reference each other: closing the call dialog brings the code dialog back.
 */
package com.solrodor.knight.order.detail

import android.content.Context
import android.content.DialogInterface
import android.net.Uri
import android.view.Gravity
import android.view.KeyEvent
import com.solrodor.commonui.toast.ToastManager
import com.solrodor.dns.RequestManager
import com.solrodor.knight.R
import com.solrodor.knight.base.BaseActivity
import com.solrodor.knight.bean.OrderCallBackModel
import com.solrodor.knight.ext.getOrderStatus
import com.solrodor.knight.ext.getPickupPicCount
import com.solrodor.knight.models.Order
import com.solrodor.knight.models.PayResult
import com.solrodor.knight.models.PayResultModel
import com.solrodor.knight.net.MotherModel
import com.solrodor.knight.order.display.OrderStatus
import com.solrodor.knight.order.task.CheckCodeTask
import com.solrodor.knight.order.task.PayDeliveryCostResultTask
import com.solrodor.knight.order.task.PayResultParam
import com.solrodor.knight.order.task.PickupOrderParam
import com.solrodor.knight.order.task.PickupOrderTask
import com.solrodor.knight.order.task.ReSendCodeTask
import com.solrodor.knight.order.ui.activity.OrderFlowActivity
import com.solrodor.knight.util.StatUtils
import com.solrodor.knight.widget.InputCodeDialog
import com.solrodor.knight.widget.VerificationCodeDialog
import com.solrodor.util.DialUtils

/**
 * The context is cast to BaseActivity when dialogs are built, so it must be one.
 */
class PickupHandler(private val context: Context,
                    private val order: Order) {


    /**
     * Built on the first showCodeDialog call and reused after that.
     */
    private var codeDialog: VerificationCodeDialog? = null
    /**
     * Replaced on every rule click, so SMS countdowns go to the most recent call dialog.
     */
    private var callDialog: InputCodeDialog? = null

    /**
     * Set only by confirmPickup. Any path that uses it before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var refreshCallback: (OrderCallBackModel) -> Unit

    fun trackPage() {
        // Passes this class's qualified name to RequestManager.cancel.
        RequestManager.getInstance().cancel(javaClass.name)
    }


    //确认取件
    fun confirmPickup(refresh: (OrderCallBackModel) -> Unit) {
        // Saved first because every async result and dialog callback below reports through it.
        this@PickupHandler.refreshCallback = refresh

        StatUtils.recordEvent(context, "detailpg.confirmtake click")

        val need_check_pickup_code = order.need_check_pickup_code

        // A null or any value other than 1 falls through to the payment or pickup branches.
        if (need_check_pickup_code != null && need_check_pickup_code == 1) {
            //直接显示取件码下单页面
            showCodeDialog()
        } else {
            val is_fee_free = order.is_can_show_pickup_window
            if (is_fee_free != null && is_fee_free == 1) {

                // Only a fully paid order with at least one pickup photo skips the payment query,
                // for example unpaid_money 0 with 2 photos.
                if (order.price_info.unpaid_money == 0 && order.getPickupPicCount() > 0) {
                    //免费且拍照了
                    OrderFlowActivity.start(context, order, refreshCallback)
                } else {
                    checkPayResult()
                }
            } else {
                requestPickup()
            }

        }
    }

    private fun requestPickup() {
        // Numeric fields are sent as strings. The three null arguments are passed as they stand.
        PickupOrderTask.execute(PickupOrderParam(order.order_id, order.order_status.toString(),
                order.weight.toString(), order.price_info.unpaid_money.toString(), null, null,
                order.insured_info.declared_value.toString(), order.insured_info.goods_type, order.sf_bill_id, order.picUrls, null,
                order.user_address, order.user_lat.toString(), order.user_lng.toString())) {
            // A null response or a nonzero errno reports -1 with ARRIVED status.
            if (it != null && it.errno == 0) {
                handlePickupResult(it)
            } else {
                refreshCallback(OrderCallBackModel(-1, OrderStatus.ARRIVED))
            }
        }
    }

    private fun handlePickupResult(motherModel: MotherModel<String>) {
        if (motherModel.errno == 0) {
            ToastManager.getInstance().showWithIcon(R.drawable.icon_toast_success, R.string.order_detail_fetch_succsess)
            // Code 0 together with FETCHED tells the caller the pickup succeeded.
            refreshCallback(OrderCallBackModel(0, OrderStatus.FETCHED))
        } else {
            refreshCallback(OrderCallBackModel(-1, OrderStatus.ARRIVED))
        }
    }

    private fun showCodeDialog() {
        if (codeDialog == null) {
            val title = context.getString(R.string.fetch_code_title)
            val rule = context.getString(R.string.fetch_code_rule)
            // Callbacks capture this handler, so they use whichever refreshCallback was stored
            // last.
            codeDialog = VerificationCodeDialog.Builder(context as BaseActivity<*>).setTitle(title)
                    .setRule(rule)
                    .setInputCallback { s ->
                        val map = HashMap<String, String>()
                        map["order_id"] = order.order_id
                        map["pickup_code"] = s
                        checkPickupCode(map)
                    }
                    .setRuleClickCallback { view, input ->
                        StatUtils.recordEvent(context, "order.detail.fetch.code click")
                        // Input is cleared before the call dialog opens, so the code dialog comes
                        // back empty when it is shown again.
                        input.resetInput()
                        callDialog = showCallDialog(input)
                    }
                    .setCloseClickCallback { view, dialog ->
                        refreshCallback(OrderCallBackModel(-1, order.getOrderStatus()))
                    }
                    .build()

            // Reacting only to ACTION_UP fires the callback once per back press. Returning false
            // leaves the dialog's normal back handling in place.
            codeDialog!!.setOnKeyListener { _, keyCode, event ->
                if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                    //返回键处理
                    refreshCallback(OrderCallBackModel(-1, order.getOrderStatus()))
                }
                false
            }
        }
        codeDialog?.show()
    }

    private fun showCallDialog(dialog: VerificationCodeDialog): InputCodeDialog {
        val callDialog = InputCodeDialog.Builder(context as BaseActivity<*>, false)
                .setPhoneCallback { s -> try {
                        context.startActivity(DialUtils.createDialIntent(Uri.parse("tel:$s")))
                    } catch (e: Exception) {
                    }
                }
                .setClickCallback { view, dialog ->
                    val map = HashMap<String, String>()
                    map["order_id"] = order.order_id
                    resendCode(map)
                }
                .build()

        // Dismissing the call dialog shows the code dialog again through DismissListener.
        callDialog.setOnDismissListener(DismissListener(dialog))

        callDialog.show()

        return callDialog
    }

    private fun checkPayResult() {
        // Queries the delivery-fee payment state for this order.
        val payResultParam = PayResultParam(order.order_id, "")
        PayDeliveryCostResultTask.execute(payResultParam) {
            if (it != null && it.errno == 0) {
                val data: PayResultModel? = it.data
                if (data != null) {
                    val payResult = data.payresult
                    // Only these four payresult values are handled. Any other value, or null data,
                    // reports nothing to the caller.
                    if (payResult == PayResult.Success.value) {
                        refreshCallback(OrderCallBackModel(0, OrderStatus.FETCHED))
                    } else if (payResult == PayResult.Processing.value) {
                        // Code 0 with the unchanged status and a message asks the courier to retry
                        // later because payment is still in progress.
                        refreshCallback(OrderCallBackModel(0, order.getOrderStatus(), "正在支付中，请稍后重试！"))
                    } else if (payResult == PayResult.Unpaid.value || payResult == PayResult.Failed.value) {
                        OrderFlowActivity.start(context, order, refreshCallback)
                    }
                }
            } else {
                // A null response or an error reports -1 with the order's current status.
                refreshCallback(OrderCallBackModel(-1, order.getOrderStatus()))
            }
        }
    }

    private fun checkPickupCode(map: HashMap<String, String>) {
        CheckCodeTask.execute(map) {
            if (it != null) {
                if (it.errno == 0) {
                    handleCodeChecked(it)
                } else {
                    // The error text is shown inside the code dialog, which stays open. A missing
                    // message becomes an empty tip.
                    showCodeError(it.errmsg ?: "")
                }
            } else {
                showCodeError("")
            }
        }
    }

    private fun handleCodeChecked(motherModel: MotherModel<String>?) {
        if (motherModel != null && motherModel.errno == 0) {
            codeDialog?.dismiss()
            // The pickup continues only when the order is still ARRIVED. For any other status the
            // dialog closes and the caller is not notified.
            if (order.order_status == OrderStatus.ARRIVED.code) {
                // Setting the flag to 0 makes the recursive confirmPickup skip the code branch and
                // go on to the fee or pickup step.
                order.need_check_pickup_code = 0
                confirmPickup(refreshCallback)
            }
        }
    }

    private fun showCodeError(msg: String) {
        codeDialog?.showTip(msg)
    }

    private fun resendCode(map: HashMap<String, String>) {
        ReSendCodeTask.execute(map) {
            if (it != null) {
                // A null response is ignored without any feedback.
                handleSmsSent(it)
            }
        }
    }

    private fun handleSmsSent(motherModel: MotherModel<String>?) {
        if (motherModel != null && motherModel.errno == 0) {
            ToastManager.getInstance().show("已发送短信", Gravity.CENTER)
            // The countdown runs only after the server confirms with errno 0.
            callDialog?.startCountdown()
        }
    }

    /**
     * Holds the code dialog that opened the call dialog so it can be shown again.
     */
    private class DismissListener(private val dialog: VerificationCodeDialog) : DialogInterface.OnDismissListener {


        override fun onDismiss(dialogInterface: DialogInterface?) {
            dialog.show()
        }

    }
}
