/*
 * Runs the order-screen requests: loading order detail, cancelling, paying, notifying the user to
 * pick up, fetching a transfer number, and validating and binding a bill id. setOrderId should be
 * called first, because most of these requests send order_id and fall back to an empty string when
 * it is unset. The detail and cancel requests each reuse one lazily created task and listener,
 * while the other calls build fresh ones. Every view call is skipped when the nullable
 * OrderActionView is null, and onDestroy cancels requests tagged with the class name.
 */
package com.solrodor.knight.order.presenter

import com.solrodor.knight.net.Code
import com.solrodor.base.ui.LifecycleCallback
import com.solrodor.dns.RequestManager
import com.solrodor.knight.base.BaseActivity
import com.solrodor.knight.models.CheckBillIdModel
import com.solrodor.knight.models.Order
import com.solrodor.knight.models.OrderTransferModel
import com.solrodor.knight.models.PayUrlModel
import com.solrodor.knight.net.KnightOnSubscriberListener
import com.solrodor.knight.net.MotherModel
import com.solrodor.knight.order.task.BackoutOrderTask
import com.solrodor.knight.order.task.BindSFBillIdTask
import com.solrodor.knight.order.task.GetTransferNumberTask
import com.solrodor.knight.order.task.NoticeUserPickupOrderTask
import com.solrodor.knight.order.task.OrderDetailTask
import com.solrodor.knight.order.task.PayOrderGoodsTask
import com.solrodor.knight.order.task.ValiDateBillIdTask
import com.solrodor.knight.order.view.OrderActionView

/**
 *
 * Description:订单相关操作
 * 主要作用请求的管理
 * 目前操作:
 * 初始化订单，获取订单详情数据
 * 支付订单(获得跳转支付的url)
 * 取消订单(获得是否取消成功的参数判断)
 * 通知用户取货
 */
class OrderPresenter(
    private val activity: BaseActivity<*>,
    private val view: OrderActionView?
) : LifecycleCallback {

    /**
     * Recomputed on each read, but always the class name, matching the tag that onDestroy cancels.
     */
    private val tag get() = this.javaClass.name

    /**
     * Created on first use and reused by every later call.
     */
    private var orderDetailTask: OrderDetailTask? = null
    private var backoutTask: BackoutOrderTask? = null

    private var orderDetailListener: KnightOnSubscriberListener<Order>? = null
    private var backoutListener: KnightOnSubscriberListener<String>? = null

    private var orderId: String? = null

    override fun onCreate() {
    }

    override fun onResume() {
    }

    override fun onPause() {
    }

    override fun onDestroy() {
        RequestManager.getInstance().cancel(tag)
    }

    fun requestTransferNumber() {
        val transferTask = GetTransferNumberTask()
        transferTask.setTAG(tag)

        val transferListener = object : KnightOnSubscriberListener<OrderTransferModel>() {
            override fun onfailure(t: Throwable) {
            }

            // Failure is ignored and a model without data is dropped, so onTransferResult only
            // sees a model with non-null data.
            override fun onsuccess(model: MotherModel<OrderTransferModel>?) {
                if (model == null || model.data == null)
                    return
                view?.onTransferResult(model)
            }
        }
        RequestManager.getInstance().add(transferTask).subscribe(transferListener)

    }

    fun setOrderId(orderId: String) {
        this.orderId = orderId
    }

    fun cancelBackout(map: Map<String, String>?) {
        if (null == backoutTask) {
            backoutTask = BackoutOrderTask()
        }
        if (null == backoutListener) {
            backoutListener = object : KnightOnSubscriberListener<String>(activity) {
                override fun onfailure(t: Throwable) {}
                override fun onsuccess(model: MotherModel<String>?) {
                    if (null == model || null == model.data) return
                    // Only the string "true" as data counts as cancelled. Any other value leaves
                    // the view uninformed.
                    if ("true" == model.data) {
                        view?.onCancelOrderResult(model)
                    }
                }
            }
        }
        if (null != map) {
            backoutTask!!.formParams.putAll(map)
        }
        backoutTask!!.setTAG(tag)
        // The caller's map is merged first and order_id is put after it, so a caller-supplied
        // order_id is replaced by the stored one.
        backoutTask!!.formParams.put("order_id", orderId ?: "")
        RequestManager.getInstance().add(backoutTask!!).subscribe(backoutListener)
    }

    /**
     *  获取订单详情
     */
    fun fetchOrderDetail(map: Map<String, String>?, showLoading: Boolean) {
        if (orderDetailTask == null) {
            orderDetailTask = OrderDetailTask()
        }
        orderDetailTask!!.setTAG(tag)

        if (orderDetailListener == null) {
            orderDetailListener = object : KnightOnSubscriberListener<Order>(activity) {
                override fun onfailure(t: Throwable) {
                    if (!activity.isFinishing && view != null) {
                        view.onLoadingStart()
                    }
                }

                override fun onsuccess(model: MotherModel<Order>?) {
                    if (activity.isFinishing || view == null || model == null) {
                        return
                    }

                    // errno 0 delivers the order, CODE_ORDER_ROBBED closes the screen, and any
                    // other errno does nothing here.
                    if (model.errno == 0) {
                        view.onOrderLoaded(model)
                    } else if (model.errno == Code.CODE_ORDER_ROBBED) {
                        activity.finish()
                    }

                }
            }
        }

        if (null != map) {
            orderDetailTask!!.formParams.putAll(map)
        }
        orderDetailTask!!.formParams.put("order_id", orderId ?: "")
        // The listener is shared, so each call overwrites this flag with its own showLoading
        // value.
        orderDetailListener!!.setShowLoading(showLoading)
        RequestManager.getInstance().add(orderDetailTask!!).subscribe(orderDetailListener)
    }

    /**
     * 支付
     * @param trade_amount 支付金额，提交时换算为分
     */
    fun payOrderGoods(trade_amount: String) {
        // Multiplies by 100 and rounds, so "12.34" gives 1233.999… and then 1234. A string that
        // does not parse becomes 0.
        val price = Math.round((trade_amount.toDoubleOrNull() ?: 0.000) * 100).toInt()
        val payTask = PayOrderGoodsTask()
        payTask.formParams.put("order_id", orderId ?: "")
        payTask.formParams.put("trade_amount", price.toString())
        payTask.setTAG(tag)
        val payListener = object : KnightOnSubscriberListener<PayUrlModel>(activity) {
            override fun onfailure(t: Throwable) {
            }

            override fun onsuccess(model: MotherModel<PayUrlModel>?) {
                if (model == null || view == null) {
                    return
                }
                view.onPayUrlLoaded(model)
            }
        }
        RequestManager.getInstance().add(payTask).subscribe(payListener)
    }

    /**
     * 通知用户取货
     * @param params 附加的请求参数
     */
    fun noticeUserPickup(params: Map<String, String>?) {
        val noticeOrderTask = NoticeUserPickupOrderTask()
        val noticeUserPickupListener = object : KnightOnSubscriberListener<String>(activity) {
            override fun onfailure(t: Throwable) {}
            override fun onsuccess(model: MotherModel<String>?) {
                if (null != model && null != model.data) {
                    if ("true" == model.data) {
                        // After a confirmed "true", the detail is fetched again with loading
                        // shown, reusing the shared detail task and listener. onLoadingFinish is
                        // called right after that request starts, not when it completes.
                        fetchOrderDetail(null, true)
                        view?.onLoadingFinish()
                    }
                }
            }
        }
        if (params != null) {
            noticeOrderTask.formParams.putAll(params)
        }
        noticeOrderTask.setTAG(tag)
        noticeOrderTask.formParams.put("order_id", orderId ?: "")
        RequestManager.getInstance().add(noticeOrderTask).subscribe(noticeUserPickupListener)
    }

    /**
     * 验证丰桥单号是否可以被绑定
     * @param billId 需要被绑定的丰桥单号
     */
    fun validateBillId(billId: String) {
        val param = ValiDateBillIdTask.ValiDataBillIdParam(billId)
        // A callback takes the place of a subscriber here. A null model shows an empty toast,
        // errno 0 goes to onCheckBillIdLoaded, and any other errno shows errmsg, or an empty
        // string if errmsg is null.
        ValiDateBillIdTask.validate(param) { model ->
            when {
                model == null -> view?.showToast("")
                model.errno == 0 -> view?.onCheckBillIdLoaded(model)
                else -> view?.showToast(model.errmsg ?: "")
            }
        }
    }

    /**
     * 绑定丰桥单号
     * @param billId 丰桥单号
     */
    fun bindSfBillId(billId: String) {
        val bindSFBillIdTask = BindSFBillIdTask()
        val bindListener = object : KnightOnSubscriberListener<CheckBillIdModel>() {
            override fun onfailure(t: Throwable?) {
                // A failure reports an empty error message to the view.
                view?.showError("")
            }

            override fun onsuccess(model: MotherModel<CheckBillIdModel>?) {
                if (model != null) {
                    if (model.errno == 0)
                        view?.onCheckBillIdRefreshed(model)
                    else
                        view?.showError(model.errmsg ?: "")
                }
            }
        }.apply {
            // Sets NoopToastStrategy, whose showToast does nothing, so this request's messages go
            // through showError or onCheckBillIdRefreshed instead.
            setToastStrategyListener(NoopToastStrategy)
        }
        bindSFBillIdTask.formParams.put("sf_bill_id", billId)
        bindSFBillIdTask.formParams.put("order_id", orderId ?: "")
        bindSFBillIdTask.setTAG(tag)
        RequestManager.getInstance().add(bindSFBillIdTask).subscribe(bindListener)
    }
}
