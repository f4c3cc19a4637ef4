/*
 * Turns order events into audio prompts, in one of two modes chosen by the shared "useASR"
 * preference. In TRADITION mode each start queues Ring sounds on a BellringHandler, either one
 * ring passed in the intent or a set built from OrderListManager's pool. In ASR mode, spoken
 * prompts and their expected replies are built as EngineCore entries and handed to RingEngine, but
 * only while it is idle. Every caller goes through start, so each request arrives as a new
 * onStartCommand on the running service.
 */
package com.solrodor.knight.services

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import com.solrodor.knight.R
import com.solrodor.knight.SFKnightApplication
import com.solrodor.knight.managers.BellringHandler
import com.solrodor.knight.managers.EngineCore
import com.solrodor.knight.managers.OrderListManager
import com.solrodor.knight.managers.RingEngine
import com.solrodor.knight.models.Order
import com.solrodor.knight.models.Ring
import com.solrodor.util.PreferenceStore

class NewBellringService : Service() {

    /**
     * Holds the ring queue shared by enqueueRing and enqueueFromPool; its pending messages are
     * cleared in onDestroy.
     */
    private val handler = BellringHandler(this)

    private val pushTipRing = Ring(R.raw.push_tip, 0)
    private val newTransferRing = Ring(R.raw.new_transfer_order, 1)
    private val newOrderRing = Ring(R.raw.new_order, 2)
    private val recallRing = Ring(R.raw.recall_order, 3)
    private val cancelRing = Ring(R.raw.cancel_order, 4)
    private val transferFailedRing = Ring(R.raw.transfer_order_failed, 5)


    override fun onBind(intent: Intent): IBinder? = null


    /**
     * Reads the same "knight"/"useASR" flag that SettingActivity writes, defaulting to TRADITION
     * when it was never set.
     */
    private fun recognitionMode() = if (PreferenceStore(SFKnightApplication.getContext(), "knight").getBoolean("useASR" , false)){
        "ASR"
    }else
        "TRADITION"

    private fun enqueueRing(ring: Ring) {

        val list = ArrayList<Ring>()

        // Checked before addRing, so it tells whether the queue was empty before this call.
        val hasData = handler.hasData()

        // The push tip is put in front of a ring only when nothing is queued. With an idle handler
        // and cancelRing, the list is [pushTipRing, cancelRing]; with a busy handler it is
        // [cancelRing].
        if (!hasData) {
            list.add(pushTipRing)
        }

        list.add(ring)
        handler.addRing(list)
        if (!hasData) {
            // Message 100 is sent only when the handler held no data before addRing, so rings
            // added to an already filled queue do not send a second message.
            handler.sendEmptyMessage(100)
        }
        list.clear()
    }


    private fun addIfNotEmpty(orders: List<Order>?, rings: ArrayList<Ring>, ring: Ring){
        if (orders != null && orders.isNotEmpty()) {
            rings.add(ring)
        }
    }
    /**
     * The fixed order is new_transfer, new, recall, cancel, transfer_failed; transfer_success is
     * not played here. If the handler is idle, confirm content exists, and only "new" and "cancel"
     * hold orders, the list is [pushTip, newOrder, cancel].
     */
    private fun enqueueFromPool() {

        val list = ArrayList<Ring>()

        val pool = OrderListManager.getInstance().pool

        val newTransferOrders = pool["new_transfer"]
        val newOrders = pool["new"]
        val cancelOrders = pool["cancel"]
        val recallOrders = pool["recall"]
        val transferFailedOrders = pool["transfer_failed"]

        val hasData = handler.hasData()
        if (!hasData) {
            if (OrderListManager.getInstance().hasConfirmContent()) {
                list.add(pushTipRing)
            }
        }
        addIfNotEmpty(newTransferOrders, list, newTransferRing)
        addIfNotEmpty(newOrders, list, newOrderRing)
        addIfNotEmpty(recallOrders, list, recallRing)
        addIfNotEmpty(cancelOrders, list, cancelRing)
        addIfNotEmpty(transferFailedOrders, list, transferFailedRing)
        // If every pool list is empty, an empty list is still added, and message 100 is still sent
        // when the handler was idle.
        handler.addRing(list)
        if (!hasData) {
            handler.sendEmptyMessage(100)
        }
        list.clear()
    }

    /**
     * Each pending transfer gets its own entry asking to agree or refuse. All new orders share one
     * entry that gives their count. Recall, cancel, transfer-failed and transfer-success notices
     * are joined into one "others" entry. For example, 2 transfers, 3 new orders and 1 cancel give
     * 4 entries.
     */
    private fun buildContents(): java.util.ArrayList<EngineCore> {
        val list = ArrayList<EngineCore>()

        val pool = OrderListManager.getInstance().pool

        val newTransferOrders = pool["new_transfer"]
        val newOrders = pool["new"]
        val cancelOrders = pool["cancel"]
        val recallOrders = pool["recall"]
        val transferFailedOrders = pool["transfer_failed"]
        val transferSuccessOrders = pool["transfer_success"]

        // 转单待确认
        if (newTransferOrders != null) {
            for (order in newTransferOrders) {
                val content = EngineCore("new_transfer",
                        order,
                        "收到来自骑士" + order.transferInfo?.fromRName + "的转单，请回复同意，或拒绝。",
                        listOf("同意", "拒绝").toList())
                list.add(content)
            }
        }

        // 新订单
        if (newOrders != null) {
            if (!newOrders.isEmpty()) {
                val content = EngineCore("new", null,
                        "您有" + newOrders.size + "个新订单，请尽快接单，收到请说，接单，或收到。",
                        listOf("接单", "收到").toList())
                list.add(content)
            }
        }

        // 其他（转单拒绝、转单接受、改派、取消）
        val sb = StringBuilder()
        if (recallOrders != null) {
            for (order in recallOrders) {
                sb.append(order.shop_info + "的订单被改派，")
            }
        }
        if (cancelOrders != null) {
            for (order in cancelOrders) {
                sb.append(order.shop_info + "的订单被取消，")
            }
        }
        if (transferFailedOrders != null)
            for (order in transferFailedOrders) {
                sb.append(order.shop_info + "的转单申请被拒绝，")
            }
        if (transferSuccessOrders != null) {
            for (order in transferSuccessOrders) {
                sb.append(order.shop_info + "的转单申请被接受，")
            }
        }
        // The shared acknowledgement prompt is appended only when at least one notice was written,
        // so an empty pool adds no "others" entry.
        if (sb.isNotEmpty()) {
            val content = EngineCore("others", null,
                    sb.append("请回复，收到。").toString(), listOf("收到").toList())
            list.add(content)
        }
        return list
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops all queued handler messages so that none of them is handled after the service is
        // gone.
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * ring 为空则根据order pool去重新组装铃音，非空则直接入列
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        // A missing extra, or an extra that is not a Ring, becomes null and leads to the
        // pool-based path. This includes the null intent passed when the system restarts a sticky
        // service.
        val ring = intent?.run { getSerializableExtra("ring").let { if (it is Ring) it else null } }

        if (ring != null) {
            enqueueRing(ring)
        } else {
            if (recognitionMode() == "TRADITION") {
                enqueueFromPool()
            }else{
                // If RingEngine is busy, this start is ignored; contents are rebuilt from the pool
                // on a later start.
                if (RingEngine.getInstance().isIdle()){
                    val list = buildContents()
                    RingEngine.getInstance().addContents(list)
                }
            }

        }
        return START_STICKY
    }

    companion object {

        fun start(context: Context, ring: Ring? = null) {
            val intent = Intent(context, NewBellringService::class.java)
            if (ring != null) {
                intent.putExtra("ring", ring)
            }
            context.startService(intent)
        }

        /**
         * startRing and play are the same as start.
         */
        fun startRing(context: Context, ring: Ring?) = start(context, ring)

        fun play(context: Context, ring: Ring?) = start(context, ring)
    }
}
