package com.solrodor.knight.managers

import android.app.Activity
import android.content.Intent
import android.preference.PreferenceManager
import android.util.Log
import com.solrodor.dns.RequestManager
import com.solrodor.knight.HomeActivity
import com.solrodor.knight.R
import com.solrodor.knight.SFKnightApplication
import com.solrodor.knight.base.BaseActivity
import com.solrodor.knight.bean.MenuBean
import com.solrodor.knight.ext.RiderStatusMapper
import com.solrodor.knight.ext.WorkStatus
import com.solrodor.knight.global.GlobalOrderActivity
import com.solrodor.knight.models.NewMsgModel
import com.solrodor.knight.models.Order
import com.solrodor.knight.models.OrderTaskCardModel
import com.solrodor.knight.models.OrderlistModel
import com.solrodor.knight.models.Ring
import com.solrodor.knight.net.KnightOnSubscriberListener
import com.solrodor.knight.net.MotherModel
import com.solrodor.knight.order.display.OrderStatus
import com.solrodor.knight.order.display.OvertimeNotifier
import com.solrodor.knight.order.task.AcceptTransferOrderTask
import com.solrodor.knight.order.task.CancelTransferOrderTask
import com.solrodor.knight.order.task.RejectTransferOrderTask
import com.solrodor.knight.receiver.PushMessageReceiver
import com.solrodor.knight.rxservices.OrderListTask
import com.solrodor.knight.rxservices.OrderMsgReadTask
import com.solrodor.knight.services.NewBellringService
import com.solrodor.knight.util.NotificationHelper
import com.solrodor.knight.util.OrderTimeHelper
import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.ConcurrentHashMap

/**
 * Singleton that loads the rider's order list and keeps its derived state: the confirm-message
 * pool, the card list for unfinished orders, per-status counters and message id strings. The
 * private constructor plus the Holder object mean every caller shares the one instance reached
 * through getInstance() or instance.
 */
class OrderListManager private constructor() {

    /**
     * Default preferences of the application; used to remember the grab order ids from the last
     * refresh so grabNewOperate can tell which ids are new.
     */
    private val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(SFKnightApplication.instance)

    /**
     * Per-status counters. onsuccess zeroes them, then the list builders increment them. A failed
     * refresh leaves the previous values in place.
     */
    private var fetchedCount = 0
    private var acceptedConut = 0
    private var arrivedCount = 0
    private var transferCount = 0

    /**
     * Comma-style id strings copied from confirm_list on each successful refresh, or set to ""
     * when the response carries no data; getConfirmOrderIds reads the new, recall and cancel ones.
     */
    var new_order_message_ids: String? = null
    var recall_order_message_ids: String? = null
    var cancel_order_message_ids: String? = null
    var success_transfer_message_ids: String? = null
    var fail_transfer_message_ids: String? = null
    var credit_notice_str: String? = null
    /**
     * Ids from the response's grabOrderIds; grabNewOperate splits this on commas.
     */
    var grab_order_ids: String? = null
    /**
     * Shown in place of orders when the unfinished list comes out empty, but only if
     * shop_order_num > 0 or is_show_emptyrunguide is "1".
     */
    private var riderAdviseData: OrderlistModel.Data? = null


    private var hasUnFetched = false

    //订单数量
    private var mUnfinishOrderNum: Int = 0
    private var mGroups: List<List<Order>>? = null
    /**
     * Sum of all bucket sizes in pool; rebuilt by dealConfirmList and decremented by removeData.
     */
    private var mConfirmOrderNum: Int = 0
    /**
     * Plain ArrayLists; the add methods use contains, so one listener is registered at most once
     * per list.
     */
    private val mListeners = ArrayList<OrderListUnfinishListener>()
    private val mConfirmListeners = ArrayList<OrderListConfirmListener>()
    private val mOrderListListeners = ArrayList<OrderListListener>()

    /**
     * Confirm buckets keyed by the companion constants. dealConfirmList clears and refills this
     * same map, and listeners receive this instance rather than a copy, so they see later removals
     * and refills.
     */
    val pool = ConcurrentHashMap<String, MutableList<Order>>()

    /**
     * Mixed list handed to unfinish listeners: OrderTaskCardModel cards, or when there are none,
     * the advise data or a MenuBean placeholder.
     */
    private var mWrapperLst: MutableList<Any>? = null


    /**
     * Runs when a refresh fails; builds a non-deprecated local message with a fixed mid and type
     * and passes it to NewMsgManager.feedLocalTypedMessage.
     */
    private fun feedMessage() {
        val msg = NewMsgModel.MessageWrapper.Message()
        val ext = NewMsgModel.MessageWrapper.Message.Ext()
        ext.mid = "localMid"
        ext.type = 2001
        msg.ext = ext
        msg.isDeprecated = false
        NewMsgManager.instance.feedLocalTypedMessage(msg)
    }

    /**
     * Builds request parameters from the NEW, RECALL and CANCEL buckets only; empty buckets and
     * other keys add nothing. Orders with ids "a", "b", "c" in NEW give new_order_ids = "a,b,c"
     * plus new_order_msgids from new_order_message_ids.
     */
    fun getConfirmOrderIds(): Map<String, String> {

        val result = HashMap<String, String>()

        for ((key, value) in pool) {

            if (value.isEmpty()) {
                continue
            }
            val joiner = StringBuilder()
            for (i in value.indices) {
                // Appends a comma after every id except the last one, so the string neither starts
                // nor ends with a comma.
                joiner.append(if (i != value.size - 1) value[i].order_id + "," else value[i].order_id)
            }
            when (key) {
                NEW -> {
                    result["new_order_ids"] = joiner.toString()
                    // When the message id string is null, continue skips to the next pool entry,
                    // so the order ids key stays in the result but the msgids key is left out.
                    result["new_order_msgids"] = new_order_message_ids ?: continue
                }
                RECALL -> {
                    result["recall_order_ids"] = joiner.toString()
                    result["recall_order_msgids"] = recall_order_message_ids ?: continue
                }
                CANCEL -> {
                    result["cancel_order_ids"] = joiner.toString()
                    result["cancel_order_msgids"] = cancel_order_message_ids ?: continue
                }
                else -> {

                }
            }
        }

        return result

    }

    /**
     * Compares the fresh grab order ids with those saved by the previous call and rings once if
     * any id is new. It returns early when grab_order_ids is null or empty, leaving the stored ids
     * unchanged.
     */
    private fun grabNewOperate() {
        val newGrabOrderNums = instance.grab_order_ids

        if (newGrabOrderNums == null || newGrabOrderNums.isEmpty()) {
            return
        }
        // Read before the new value is written below, so the comparison is against the previous
        // refresh rather than this one.
        val oldGrabOrderIds = sharedPreferences.getString(
                "home_grab_order_ids", "")
        val preferences = sharedPreferences.edit()
        preferences.putString("home_grab_order_ids", newGrabOrderNums)
        preferences.apply()
        // dropLastWhile removes trailing empty pieces. For example, "11,12," becomes ["11", "12"].
        val ids = newGrabOrderNums.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        var pointFlag = false
        for (id in ids) {
            // An id counts as already seen when it equals one of the ids in the stored
            // comma-joined string, compared id by id.
            if (!oldGrabOrderIds!!.split(",").contains(id)) {
                pointFlag = true
                break
            }
        }

        if (pointFlag) {
            // Alerts only for a logged-in rider whose mapped work status is Working.
            if (SFKnightApplication.isLogin && RiderManager.instance.riderInfoModel != null && RiderStatusMapper.toWorkStatus(RiderManager.instance.riderInfoModel!!) === WorkStatus.Working) {
                // Throttle on server time: another alert is allowed only after more than
                // getRingTimeInterval() has passed since lastRingTime. lastRingTime moves only
                // when an alert actually fires, so skipped alerts do not extend the wait.
                if (OrderTimeHelper.getCurrentServerTime() - SFKnightApplication.lastRingTime > NewMsgManager.getRingTimeInterval()) {
                    showNotification()

                    SFKnightApplication.lastRingTime = OrderTimeHelper.getCurrentServerTime()
                    NewBellringService.startRing(SFKnightApplication.instance, Ring(R.raw.new_grab_order, 2))
                }
            }

        }
    }

    /**
     * Returns without posting when PushMessageReceiver reports the current activity as the top
     * activity. Otherwise it posts a notification whose tap opens HomeActivity.
     */
    private fun showNotification() {
        if (SFKnightApplication.sCurrentActivity != null) {
            if (PushMessageReceiver.isTopActivity(SFKnightApplication.context,
                            SFKnightApplication.sCurrentActivity!!::class.java.name)) {
                return
            }
        }
        val intent2 = Intent()
        intent2.setClassName(SFKnightApplication.context.packageName, com.solrodor.knight.HomeActivity::class.java.name)
        // The intent is started from the application context rather than an activity, so Android
        // requires FLAG_ACTIVITY_NEW_TASK.
        intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        NotificationHelper.showNotification(SFKnightApplication.context, "新消息", "快送助手：任务市场来新单啦！",
                "", intent2)

    }

    /**
     * Builds mWrapperLst from the groups using the store-rider layout or the area layout. Each
     * builder also resets mUnfinishOrderNum. After this call mWrapperLst is never null or empty,
     * because an empty result gets the advise data or a placeholder.
     */
    private fun dealUnfinishList(groups: List<List<Order>>?) {

        mGroups = groups

        if (RiderManager.instance.isZhudianRider()) {
            mWrapperLst = generateZhudianLst(mGroups)
        } else {
            mWrapperLst = generateShangquanLst(mGroups)
        }


        // With no order cards, the advise data goes in first when it qualifies. Otherwise the
        // "暂无订单" placeholder is added, so at least one element always reaches listeners.
        if (mWrapperLst!!.size == 0) {
            val advise = riderAdviseData

            if (advise != null&&(advise.shop_order_num > 0 || "1" == advise.is_show_emptyrunguide )){
                    mWrapperLst!!.add(advise)
            }

            if (mWrapperLst!!.size == 0) {
                if (mWrapperLst != null) {
                    val device = MenuBean()
                    device.title = "暂无订单"
                    device.resImgId = R.drawable.icon_empty_order
                    mWrapperLst!!.add(device)

                }
            }
        }

    }

    /**
     * Resets the count and the pool, then fills six buckets. Null entries become empty lists, so
     * each key is present with a list. When the model is non-null but confirm_list is null, the
     * pool ends up with no keys and newTransferList is not read. For example, 2 new and 1 cancel
     * with the rest empty gives mConfirmOrderNum = 3.
     */
    private fun dealConfirmList(orderlistModel: OrderlistModel?) {
        mConfirmOrderNum = 0
        pool.clear()

        if (orderlistModel != null) {
            val confirmListModel = orderlistModel.confirm_list


            if (confirmListModel != null) {
                pool[NEW] = confirmListModel.new_order_message_list ?: ArrayList(0)
                mConfirmOrderNum += (pool[NEW]?.size ?: 0)

                pool[RECALL] = confirmListModel.recall_order_message_list ?: ArrayList(0)
                mConfirmOrderNum += pool[RECALL]?.size ?: 0

                pool[CANCEL] = confirmListModel.cancel_order_message_list ?: ArrayList(0)
                mConfirmOrderNum += pool[CANCEL]?.size ?: 0

                // Unlike the other buckets, this one is read from the model's top-level
                // newTransferList rather than from confirm_list.
                pool[NEW_TRANSFER] = orderlistModel.newTransferList ?: ArrayList()
                mConfirmOrderNum += pool[NEW_TRANSFER]?.size ?: 0

                pool[TRANSFER_SUCCESS] = confirmListModel.success_transfer_message_list ?: ArrayList(0)
                mConfirmOrderNum += pool[TRANSFER_SUCCESS]?.size ?: 0

                pool[TRANSFER_FAILED] = confirmListModel.fail_transfer_messge_list ?: ArrayList(0)
                mConfirmOrderNum += pool[TRANSFER_FAILED]?.size ?: 0
            }
        } else {
            pool[NEW] = ArrayList()
            pool[RECALL] = ArrayList()
            pool[CANCEL] = ArrayList()
            pool[NEW_TRANSFER] = ArrayList()
            pool[TRANSFER_SUCCESS] = ArrayList()
            pool[TRANSFER_FAILED] = ArrayList()
        }
    }

    /**
     * Sends params to OrderMsgReadTask, usually the map from getConfirmOrderIds. The caller's
     * listener is notified first; then, only when errno is 0, updateOrderList runs so the pool
     * reflects the read messages.
     */
    fun confirmOrders(params: Map<String, String>, listener: KnightOnSubscriberListener<String>?, activity: BaseActivity<*>?) {
        val task = OrderMsgReadTask(params.toMutableMap())

        RequestManager.getInstance().execute(task).subscribe(object : KnightOnSubscriberListener<String>(activity) {
            override fun onfailure(e: Throwable) {
                listener?.onfailure(e)
            }

            override fun onsuccess(data: MotherModel<String>) {
                listener?.onsuccess(data)
                if (data.getErrno() == 0) {
                    updateOrderList()
                }
            }
        })
    }

    /**
     * Fetches the order list and fans it out. On failure it feeds the local message and notifies
     * the fail callbacks of both listener groups. On success it notifies raw-model listeners,
     * copies the id strings, and rebuilds the pool for confirm listeners. It then rebuilds the
     * card list for unfinish listeners, runs the grab check and finally adjusts the global task
     * status.
     */
    fun updateOrderList() {
        val task = OrderListTask()
        RequestManager.getInstance().execute(task).subscribe(object : KnightOnSubscriberListener<OrderlistModel>() {
            override fun onfailure(e: Throwable) {
                feedMessage()

                for (listener in mListeners) {
                    listener.onUnfinishOrderLoadFail()
                }
                for (listener in mConfirmListeners) {
                    listener.onConfirmOrderLoadFail()
                }
            }

            override fun onsuccess(data: MotherModel<OrderlistModel>) {
                val item: OrderlistModel? = data.getData()

                // Zeroed before dealUnfinishList, whose builders increment them; without this the
                // counts would add up across refreshes.
                transferCount = 0
                acceptedConut = 0
                arrivedCount = 0
                fetchedCount = 0

                if (item != null) {
                    // Raw-model listeners run before any manager field is updated, so manager
                    // getters called from them still return the previous load's values.
                    for (listener in mOrderListListeners) {
                        listener.onOrderListLoadedListener(item)
                    }

                    val confirmListModel = item.confirm_list
                    new_order_message_ids = confirmListModel?.new_order_message_ids
                    recall_order_message_ids = item.confirm_list?.recall_order_message_ids
                    cancel_order_message_ids = item.confirm_list?.cancel_order_message_ids
                    success_transfer_message_ids = item.confirm_list?.success_transfer_message_ids
                    fail_transfer_message_ids = item.confirm_list?.fail_transfer_message_ids
                    credit_notice_str = item.credit_notice_str
                    grab_order_ids = item.grabOrderIds
                    riderAdviseData = item.empty_run_guide

                    // Must run before the confirm listener loop, which reads mConfirmOrderNum and
                    // pool.
                    dealConfirmList(item)

                    for (listener in mConfirmListeners) {
                        listener.onConfirmOrderLoad(mConfirmOrderNum, pool)
                    }

                    // Appends the transferring orders as one extra group at the end of group_list.
                    // This changes the response model itself, so anything that kept the model from
                    // the earlier listener call sees the added group.
                    if (item.transferingList != null&&item.transferingList!!.size>0) {
                        val unFinishMust = ArrayList<List<Order>>()
                        unFinishMust.add(item.transferingList!!)

                        if (item.group_list == null) {
                            item.group_list = ArrayList<List<Order>>()
                        }
                        item.group_list!!.addAll(unFinishMust)
                    }

                    // Sets mWrapperLst to a non-null list, which the !! in the following loop
                    // relies on.
                    dealUnfinishList(item.group_list)

                    for (listener in mListeners) {
                        listener.onUnfinishOrderLoad(mWrapperLst!!, mUnfinishOrderNum)
                    }

                    // Runs after grab_order_ids has been set from this response.
                    grabNewOperate()
                } else {
                    // No data: strings become "" rather than null, and the two deal methods give
                    // six empty buckets and the placeholder card list.
                    new_order_message_ids = ""
                    recall_order_message_ids = ""
                    cancel_order_message_ids = ""
                    success_transfer_message_ids = ""
                    fail_transfer_message_ids = ""
                    credit_notice_str = ""
                    grab_order_ids = ""
                    riderAdviseData = null

                    dealConfirmList(null)
                    dealUnfinishList(null)

                    for (listener in mListeners) {
                        Log.e("goat", mListeners.size.toString() + "requeSucess else")
                        listener.onUnfinishOrderLoad(mWrapperLst!!, mUnfinishOrderNum)
                    }
                    for (listener in mConfirmListeners) {
                        listener.onConfirmOrderLoad(mConfirmOrderNum, pool)
                    }
                }

                if (mUnfinishOrderNum == 0) {
                    //未结算任务数为0时，清除本地缓存的已经发过结算超时通知的超时单
                    OvertimeNotifier.instance.notifiedOrderIds.clear()
                }

                // Called after every successful response, with or without data.
                GlobalOrderActivity.adjustTaskStatus()
            }
        })
    }

    interface OrderListUnfinishListener {
        fun onUnfinishOrderLoad(wrapperLst: List<Any>, ordernum: Int)
        fun onUnfinishOrderLoadFail()
    }

    interface OrderListConfirmListener {
        /**
         * Receives the live pool map, the same instance that dealConfirmList and removeData later
         * change.
         */
        fun onConfirmOrderLoad(ordernum: Int, confirmOrderPool: ConcurrentHashMap<String, MutableList<Order>>)
        fun onConfirmOrderLoadFail()
    }

    interface OrderListListener {
        fun onOrderListLoadedListener(model: OrderlistModel)
    }

    fun addOrderListUnfinishListener(listener: OrderListUnfinishListener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener)
        }
    }

    fun removeOrderListUnfinishListener(listener: OrderListUnfinishListener) {
        if (mListeners.contains(listener)) {
            mListeners.remove(listener)
        }
    }

    fun addOrderListConfirmListener(listener: OrderListConfirmListener) {
        if (!mConfirmListeners.contains(listener)) {
            mConfirmListeners.add(listener)
        }
    }

    fun removeOrderListConfirmListener(listener: OrderListConfirmListener) {
        if (mConfirmListeners.contains(listener)) {
            mConfirmListeners.remove(listener)
        }
    }

    fun addOrderListListener(listener: OrderListListener) {
        if (!mOrderListListeners.contains(listener)) {
            mOrderListListeners.add(listener)
        }
    }

    fun removeOrderListListener(listener: OrderListListener) {
        if (mOrderListListeners.contains(listener)) {
            mOrderListListeners.remove(listener)
        }
    }


    /**
     * Area-rider layout. The first order decides each group's handling. If it has transferInfo,
     * each order becomes its own card. If it is ACCEPTED or ARRIVED, the whole group becomes one
     * card. Otherwise each order is its own card. Cards are then named by position. Example: [[A
     * accepted, B accepted], [C fetched]] gives card [A,B] "任务1" and card [C] "任务2", unfinished
     * count 3, acceptedConut 2, fetchedCount 1.
     */
    private fun generateShangquanLst(unfinishList: List<List<Order>>?): MutableList<Any> {
        mUnfinishOrderNum = 0
        val lst = ArrayList<Any>()

        if (unfinishList != null) {
            for (orderLst in unfinishList) {
                // Counted before the empty check; an empty group adds 0 either way.
                mUnfinishOrderNum += orderLst.size
                if (orderLst.isEmpty()) {
                    continue
                }
                when {
                    orderLst[0].transferInfo != null -> {
                        for (order in orderLst) {
                            val card = OrderTaskCardModel()
                            card.orders.add(order)
                            lst.add(card)
                        }
                    }
                    orderLst[0].order_status == OrderStatus.ACCEPTED.code || orderLst[0].order_status == OrderStatus.ARRIVED.code -> {
                        val card = OrderTaskCardModel()
                        card.orders.addAll(orderLst)
                        lst.add(card)
                    }
                    else -> {
                        for (order in orderLst) {
                            val card = OrderTaskCardModel()
                            card.orders.add(order)
                            lst.add(card)
                        }
                    }
                }

                for (order in orderLst) {
                    // transferInfo takes priority, so a transferring order is counted only as a
                    // transfer whatever its status; other statuses add to no counter.
                    when {
                        order.transferInfo != null -> transferCount++
                        order.order_status == OrderStatus.ACCEPTED.code -> acceptedConut++
                        order.order_status == OrderStatus.ARRIVED.code -> arrivedCount++
                        order.order_status == OrderStatus.FETCHED.code -> fetchedCount++
                    }
                }
            }
        }

        if (lst.isNotEmpty()) {
            for ((index, value) in lst.withIndex()) {

                if (value is OrderTaskCardModel) {
                    // Names are 1-based positions in the final list, so cards split from one group
                    // get consecutive numbers.
                    value.taskName = "任务${index + 1}"
                }
            }
        }
        return lst
    }


    /**
     * Store-rider layout: every order gets its own card regardless of status or group, with the
     * same counters and position names as the area layout. Example: [[A, B], [C]] gives three
     * cards named "任务1" to "任务3" and an unfinished count of 3.
     */
    private fun generateZhudianLst(unfinishList: List<List<Order>>?): MutableList<Any> {
        mUnfinishOrderNum = 0
        val lst = ArrayList<Any>()

        if (unfinishList != null) {
            for (orderLst in unfinishList) {
                if (orderLst.isEmpty()) {
                    continue
                }
                mUnfinishOrderNum += orderLst.size

                for (order in orderLst) {
                    val card = OrderTaskCardModel()
                    card.orders.add(order)
                    lst.add(card)

                    when {
                        order.transferInfo != null -> transferCount++
                        order.order_status == OrderStatus.ACCEPTED.code -> acceptedConut++
                        order.order_status == OrderStatus.ARRIVED.code -> arrivedCount++
                        order.order_status == OrderStatus.FETCHED.code -> fetchedCount++
                    }
                }
            }
        }

        if (lst.isNotEmpty()) {
            for ((index, value) in lst.withIndex()) {

                if (value is OrderTaskCardModel) {
                    value.taskName = "任务${index + 1}"
                }
            }
        }
        return lst
    }


    /**
     * Removes the first pool entry whose order_id matches, searching bucket by bucket, and
     * decrements mConfirmOrderNum. It stops after one removal. Confirm listeners are notified even
     * when nothing matched. ConcurrentHashMap gives no fixed iteration order, so the order in
     * which buckets are searched is not defined.
     */
    fun removeData(order: Order) {
        if (pool.isEmpty()) return

        for ((_, orders) in pool) {
            if (orders.isEmpty()) continue
            val find = orders.firstOrNull { it.order_id == order.order_id }
            if (find != null) {
                mConfirmOrderNum--
                orders.remove(find)
                break
            }
        }

        for (listener in mConfirmListeners) {
            listener.onConfirmOrderLoad(mConfirmOrderNum, pool)
        }
    }

    companion object {
        /**
         * Keys of pool, also the values compared against in getConfirmOrderIds.
         */
        const val NEW = "new"
        const val RECALL = "recall"
        const val CANCEL = "cancel"
        const val NEW_TRANSFER = "new_transfer"
        const val TRANSFER_SUCCESS = "transfer_success"
        const val TRANSFER_FAILED = "transfer_failed"
        const val OTHERS = "others"

        /**
         * JvmName avoids a JVM signature clash with the getter of the instance property below,
         * which would also be getInstance. Kotlin callers still write getInstance().
         */
        @JvmName("getInstanceKt") fun getInstance() = instance
        /**
         * lazy plus the Holder object means the manager and its preferences are created on first
         * access, not when the companion loads.
         */
        val instance by lazy { Holder.instance }

    }

    private object Holder {
        val instance = OrderListManager()
    }

    /**
     * True when any bucket holds at least one order.
     */
    fun hasConfirmContent(): Boolean {
        return pool.any { it.value.isNotEmpty() }
    }

    /**
     * Counter getters return values from the last successful refresh.
     */
    fun getFetchedCount(): Int {
        return fetchedCount
    }

    fun getAcceptCount(): Int {
        return acceptedConut
    }
    fun getArrivedCount(): Int {
        return arrivedCount
    }

    fun getTransferCount(): Int {
        return transferCount
    }

    fun getmUnfinishOrderNum(): Int {
        return mUnfinishOrderNum
    }

    ///////////////////////////转单操作
    fun acceptTransferOrder(activity: Activity?, params: Map<String, String>?, listener: KnightOnSubscriberListener<String>?) {
        // Builds the task, tags it with the activity's class name when one is given, copies params
        // into the form parameters, and forwards the result to listener. Unlike confirmOrders, no
        // list refresh follows.
        val task = AcceptTransferOrderTask()
        activity?.apply { task.setTAG(this.javaClass.name) }
        params?.apply { task.formParams.putAll(this) }

        RequestManager.getInstance().execute(task).subscribe(object : KnightOnSubscriberListener<String>(activity) {
            override fun onfailure(e: Throwable) {
                listener?.onfailure(e)
            }

            override fun onsuccess(data: MotherModel<String>) {
                listener?.onsuccess(data)
            }
        })
    }

    /**
     * Same flow as acceptTransferOrder with RejectTransferOrderTask; no refresh is triggered
     * afterwards.
     */
    fun rejectTransferOrder(activity: Activity?, params: Map<String, String>?, listener: KnightOnSubscriberListener<String>?) {
        val task = RejectTransferOrderTask()
        activity?.apply { task.setTAG(this.javaClass.name) }
        params?.apply { task.formParams.putAll(this) }

        RequestManager.getInstance().execute(task).subscribe(object : KnightOnSubscriberListener<String>(activity) {
            override fun onfailure(e: Throwable) {
                listener?.onfailure(e)
            }

            override fun onsuccess(data: MotherModel<String>) {
                listener?.onsuccess(data)
            }
        })
    }

    /**
     * Same flow as acceptTransferOrder with CancelTransferOrderTask; callers must refresh the list
     * themselves if needed.
     */
    fun cancelTransferOrder(activity: Activity?, params: Map<String, String>?, listener: KnightOnSubscriberListener<String>?) {
        val task = CancelTransferOrderTask()
        activity?.apply { task.setTAG(this.javaClass.name) }
        params?.apply { task.formParams.putAll(this) }

        RequestManager.getInstance().execute(task).subscribe(object : KnightOnSubscriberListener<String>(activity) {
            override fun onfailure(e: Throwable) {
                listener?.onfailure(e)
            }

            override fun onsuccess(data: MotherModel<String>) {
                listener?.onsuccess(data)
            }
        })
    }
}
