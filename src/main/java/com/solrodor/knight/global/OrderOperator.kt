/*
 * OrderOperator is a process-wide singleton that sends a rider's order actions to the server
 * through OrderListManager and passes each outcome to every registered listener. There are four
 * actions: refusing a transfer, accepting a transfer, acknowledging changed orders and
 * acknowledging new orders. Each action builds a string map of request parameters and passes it,
 * together with an anonymous KnightOnSubscriberListener, to the manager. The callback then loops
 * over the shared listener list and calls the matching success or failure method. The two
 * acknowledgement actions read their order ids from the manager's pool and its message-id strings,
 * so those must be filled before the actions are called.
 */
package com.solrodor.knight.global

import android.app.Activity
import android.text.TextUtils
import com.solrodor.knight.base.BaseActivity
import com.solrodor.knight.common.StringPair
import com.solrodor.knight.managers.OrderListManager
import com.solrodor.knight.models.Order
import com.solrodor.knight.net.KnightOnSubscriberListener
import com.solrodor.knight.net.MotherModel
import org.greenrobot.eventbus.EventBus

/**
 * @description 骑士对订单的操作
 */
class OrderOperator private constructor() {

    /**
     * Callbacks walk a snapshot of this list, so listeners are notified in the order they were added
     * and may remove themselves while being notified.
     */
    private val listeners = java.util.concurrent.CopyOnWriteArrayList<OrderActionListener>()

    /**
     * Every registered listener receives every outcome, whichever screen started the request. Only
     * the transfer callbacks receive the Order, and their model may be null. The two
     * acknowledgement success callbacks are only called with a non-null model whose errno is 0.
     */
    interface OrderActionListener {
        /**
         * 转单成功
         * @param data
         * @param model
         */
        fun onAcceptTransferSuccess(data: Order, model: MotherModel<String>?)

        /**
         * 转单失败
         * @param t
         */
        fun onAcceptTransferFail(t: Throwable?)

        /**
         * 拒绝转单成功
         * @param data
         * @param model
         */
        fun onRefuseTransferSuccess(data: Order, model: MotherModel<String>?)

        /**
         * 拒绝转单失败
         * @param t
         */
        fun onRefuseTransferFail(t: Throwable?)

        /**
         * 确认已知订单变更成功
         * @param model
         */
        fun onKnowOrderSuccess(model: MotherModel<String>)

        /**
         * 确认已知订单变更失败
         * @param t
         */
        fun onKnowOrderFail(t: Throwable?)

        /**
         * 确认骑士已知新订单成功
         * @param model
         */
        fun onConfirmOrderSuccess(model: MotherModel<String>)

        /**
         * 确认骑士已知新订单失败
         * @param t
         */
        fun onConfirmOrderFail(t: Throwable?)
    }

    // 添加一个listener
    fun addListener(listener: OrderActionListener) {
        // The contains check makes adding idempotent by equals, so a listener added twice is still
        // called only once per outcome.
        if (!listeners.contains(listener)) {
            listeners.add(listener)
        }
    }

    // 删除一个listener
    fun removeListener(listener: OrderActionListener) {
        // Removing a listener that was never added does nothing.
        if (listeners.contains(listener)) {
            listeners.remove(listener)
        }
    }

    // 拒绝转单
    fun refuseTransfer(data: Order, activity: BaseActivity<*>?) {
        val map = HashMap<String, String>()
        map["order_id"] = data.order_id
        // A missing transferInfo sends empty strings rather than dropping the keys, so the request
        // always carries all four parameters.
        map["from_rider_id"] = data.transferInfo?.fromRid ?: ""
        map["from_rider_name"] = data.transferInfo?.fromRName ?: ""
        map["from_rider_phone"] = data.transferInfo?.fromRPhone ?: ""
        // A null activity passes through the cast unchanged.
        OrderListManager.getInstance().rejectTransferOrder(activity as Activity?, map, object : KnightOnSubscriberListener<String>() {
            override fun onfailure(t: Throwable?) {
                for (listener in listeners) {
                    listener.onRefuseTransferFail(t)
                }
            }

            // Unlike the acknowledgement actions, this does not check errno, so listeners are told
            // of success even when the model is null or reports an error.
            override fun onsuccess(model: MotherModel<String>?) {
                for (listener in listeners) {
                    listener.onRefuseTransferSuccess(data, model)
                }
            }
        })
    }

    // 接受转单
    fun acceptTransfer(data: Order, activity: BaseActivity<*>?) {
        val map = HashMap<String, String>()
        map["order_id"] = data.order_id
        map["from_rider_id"] = data.transferInfo?.fromRid ?: ""
        map["from_rider_name"] = data.transferInfo?.fromRName ?: ""
        map["from_rider_phone"] = data.transferInfo?.fromRPhone ?: ""
        // The parameters are identical to refuseTransfer; only the manager method differs.
        OrderListManager.getInstance().acceptTransferOrder(activity as Activity?, map, object : KnightOnSubscriberListener<String>() {
            override fun onfailure(t: Throwable?) {
                for (listener in listeners) {
                    listener.onAcceptTransferFail(t)
                }
            }

            override fun onsuccess(model: MotherModel<String>?) {
                for (listener in listeners) {
                    listener.onAcceptTransferSuccess(data, model)
                }
            }
        })
    }

    // 提交订单变更信息
    fun confirmKnownOrders(activity: BaseActivity<*>?) {
        // A category missing from the pool casts to null and joins to an empty string.
        val recallOrders = OrderListManager.getInstance().pool["recall"] as MutableList<Order>?
        val cancelOrders = OrderListManager.getInstance().pool["cancel"] as MutableList<Order>?
        val ackTransferSuccessOrders = OrderListManager.getInstance().pool["transfer_success"] as MutableList<Order>?
        val ackTransferFailedOrders = OrderListManager.getInstance().pool["transfer_failed"] as MutableList<Order>?
        val recallOrderIds = joinOrderIds(recallOrders)
        val cancelOrderIds = joinOrderIds(cancelOrders)
        val ackTransferSuccessOrderIds = joinOrderIds(ackTransferSuccessOrders)
        val ackTransferFailedOrderIds = joinOrderIds(ackTransferFailedOrders)
        val map = HashMap<String, String>()
        // Only non-empty categories are sent. For example, if only the cancel list holds orders 7
        // and 9, the map holds just cancel_order_ids = "7,9,".
        if (!TextUtils.isEmpty(recallOrderIds)) {
            map["recall_order_ids"] = recallOrderIds
        }
        if (!TextUtils.isEmpty(cancelOrderIds)) {
            map["cancel_order_ids"] = cancelOrderIds
        }
        if (!TextUtils.isEmpty(ackTransferSuccessOrderIds)) {
            map["success_transfer_order_ids"] = ackTransferSuccessOrderIds
        }
        if (!TextUtils.isEmpty(ackTransferFailedOrderIds)) {
            map["fail_transfer_order_ids"] = ackTransferFailedOrderIds
        }
        // A null or empty message-id string is left out of the request.
        if (!TextUtils.isEmpty(OrderListManager.getInstance().recall_order_message_ids)) {
            map["recall_order_msgids"] = OrderListManager.getInstance().recall_order_message_ids ?: ""
        }
        if (!TextUtils.isEmpty(OrderListManager.getInstance().cancel_order_message_ids)) {
            map["cancel_order_msgids"] = OrderListManager.getInstance().cancel_order_message_ids ?: ""
        }
        if (!TextUtils.isEmpty(OrderListManager.getInstance().success_transfer_message_ids)) {
            map["success_transfer_msgids"] = OrderListManager.getInstance().success_transfer_message_ids ?: ""
        }
        if (!TextUtils.isEmpty(OrderListManager.getInstance().fail_transfer_message_ids)) {
            map["fail_transfer_msgids"] = OrderListManager.getInstance().fail_transfer_message_ids ?: ""
        }
        // This overload takes the activity last, after the callback, unlike the transfer calls.
        OrderListManager.getInstance().confirmOrders(map, object : KnightOnSubscriberListener<String>() {
            override fun onfailure(t: Throwable?) {
                for (listener in listeners) {
                    listener.onKnowOrderFail(t)
                }
            }

            // If the model is null or errno is not 0, no listener is called and no event is
            // posted, so callers hear neither success nor failure.
            override fun onsuccess(model: MotherModel<String>?) {
                if (model != null && model.errno == 0) {
                    // 骑士已知成功，带上转单成功/失败的订单id
                    val pair = StringPair().apply {
                        // These ids were joined before the request was sent, so the event reports
                        // the orders as they were at send time, trailing commas included.
                        first = ackTransferSuccessOrderIds
                        second = ackTransferFailedOrderIds
                    }
                    // 向外发送事件消息
                    EventBus.getDefault().post(pair)
                    for (listener in listeners) {
                        listener.onKnowOrderSuccess(model)
                    }
                }
            }
        }, activity)
    }

    // 提交新单已知请求
    fun confirmNewOrders(activity: BaseActivity<*>?) {
        // Unlike confirmKnownOrders, both keys are always sent, even when they hold empty strings.
        val list = OrderListManager.getInstance().pool["new"] as MutableList<Order>?
        val orderIds = joinOrderIds(list)
        val newMsgIds = OrderListManager.getInstance().new_order_message_ids ?: ""
        val map = mapOf<String, String>(
                "new_order_ids" to orderIds,
                "new_order_msgids" to newMsgIds
        )
        OrderListManager.getInstance().confirmOrders(map, object : KnightOnSubscriberListener<String>() {
            override fun onfailure(t: Throwable?) {
                for (listener in listeners) {
                    listener.onConfirmOrderFail(t)
                }
            }

            override fun onsuccess(model: MotherModel<String>?) {
                if (model != null && model.errno == 0) {
                    for (listener in listeners) {
                        listener.onConfirmOrderSuccess(model)
                    }
                }
            }
        }, activity)
    }

    // 拼接订单order_id
    private fun joinOrderIds(list: MutableList<Order>?): String {
        // Null and empty lists both give "", which the callers treat as "nothing to send".
        if (list == null || list.isEmpty()) return ""
        var orderIds = ""
        // Every id is followed by a comma, so the orders "12" and "34" give "12,34,", with the
        // trailing comma kept.
        list.forEach {
            orderIds += it.order_id + ","
        }
        return orderIds
    }

    // 单例模式，持有唯一实例
    object InstanceHolder {
        /**
         * The instance is created when InstanceHolder is first accessed. JVM class initialisation
         * ensures this happens only once, even across threads.
         */
        private val operator: OrderOperator = OrderOperator()

        fun getInstance(): OrderOperator {
            return operator
        }
    }

    // 获取单例
    companion object {
        /**
         * Both this method and InstanceHolder.getInstance return the same instance.
         */
        fun getInstance(): OrderOperator {
            return InstanceHolder.getInstance()
        }
    }
}
