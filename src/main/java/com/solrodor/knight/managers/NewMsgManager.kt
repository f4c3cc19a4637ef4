/*
 * Polls a server for new messages, keeps a bounded, persisted record of messages already seen, and
 * turns fresh ones into announcement pop-ups, order-list refreshes, rider-status updates or tip
 * dialogs. Each poll runs through requestMsg: new messages are deduplicated into mCache by a
 * "type@mid" key, cache entries not yet marked deprecated are sorted into mCluster buckets by
 * cluster, dispatch acts on each bucket, and mCluster is then cleared. mCache, mPostBack and
 * mCluster live in the companion object, so every instance shares them, and mCache plus the
 * post-back token are written to SharedPreferences whenever the cache changes. loadMsgQueue
 * restores that state, and startPolling registers the periodic task only once rider info exists.
 */
package com.solrodor.knight.managers

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.util.SparseArray
import com.google.gson.reflect.TypeToken
import com.solrodor.commonui.dialog.DialogHelper
import com.solrodor.dns.util.JsonHelper
import com.solrodor.knight.HomeActivity
import com.solrodor.knight.R
import com.solrodor.knight.SFKnightApplication
import com.solrodor.knight.announcement.AnnouncementDetailActivity
import com.solrodor.knight.global.GlobalOrderActivity
import com.solrodor.knight.models.AnnouncementModel
import com.solrodor.knight.models.NewMsgModel
import com.solrodor.knight.receiver.PushMessageReceiver
import com.solrodor.knight.rxservices.NewMsgTask
import com.solrodor.knight.rxservices.RequestNewMsgParam
import com.solrodor.knight.util.NotificationHelper
import com.solrodor.push.core.util.PushLogger

class NewMsgManager private constructor() {
    companion object {
        const val KEY_NEWMSG = "key_newmsg"

        /**
         * Type codes compared against message.ext?.type in cluster to choose a bucket.
         */
        const val MSG_COMMON = 3000
        const val MSG_CANCELORDER = 2002
        const val MSG_KINGHT_OFFLINE = 2202
        const val MSG_KINGHT_LITTLEREST = 2201
        const val MSG_ANNOUNCEMENT = 1000
        const val MSG_NEW_TRANSFER = 2004
        const val MSG_NEW_GRAB_ORDER = 2007
        const val MSG_NEWORDER = 2001
        const val MSG_RECALLORDER = 2003
        const val MSG_TRANSFER_SUCCESS = 2005
        const val MSG_TRANSFER_FAILED = 2006

        private const val TAG = "NewMsgManager"
        /**
         * Capacity of mCache; when it is full, the oldest inserted entry is evicted before a new
         * key is added.
         */
        private const val MAX_SIZE = 100

        /**
         * Backing store holding the cache JSON under "key_reached_msg" and the token under
         * "key_post_back".
         */
        private val mSP = SFKnightApplication.CONTEXT.getSharedPreferences(KEY_NEWMSG, Context.MODE_PRIVATE)
        /**
         * Token from the last server reply, sent back with the next request; empty until a reply
         * or loadMsgQueue sets it.
         */
        private var mPostBack: String? = ""
        /**
         * Insertion-ordered map, so its first entry is always the eviction candidate; keys look
         * like "2001@7", and a message without ext gets "null@null".
         */
        private var mCache: LinkedHashMap<String, NewMsgModel.MessageWrapper.Message>? =
                LinkedHashMap(MAX_SIZE)

        /**
         * Overwritten by ring_time_interval from every reply that carries data; 15 until then.
         */
        var ringTimeInterval = 15

        @JvmName("ringTimeIntervalOf") fun getRingTimeInterval() = ringTimeInterval

        /**
         * Buckets keyed 1 for announcements, 2 for order events, 3 for rider state and 3000 for
         * common messages.
         */
        private val mCluster = SparseArray<MutableList<NewMsgModel.MessageWrapper.Message>>()

        @JvmName("getInstanceKt") fun getInstance() = instance
        val instance: NewMsgManager by lazy { Holder.INSTANCE }
    }

    object Holder {
        val INSTANCE = NewMsgManager()
    }

    /**
     * Milliseconds; replaced by the server's time_interval times 1000, with 30000 as the fallback
     * when that is zero or negative.
     */
    private var mPollingTime = 30000L
    private var mLastTime = System.currentTimeMillis()
    //创建定时轮询消息任务

    private var mTask = PollingTask(mPollingTime) {
        PushLogger.error("NewMsgManager ---------")
        // Ticks that come sooner than mPollingTime ms after the last request do nothing; with
        // 30000 ms, a tick 12 s after the last request is skipped.
        if (System.currentTimeMillis() - mLastTime >= mPollingTime) {
            // Reset before requesting, so the next window counts from when the request was sent.
            mLastTime = System.currentTimeMillis()
            requestMsg()
            GlobalOrderActivity.refresh()
        }
    }


    //对消息队列进行分类，公告，抢订单，其他
    private fun cluster(message: NewMsgModel.MessageWrapper.Message) {
        // The flag is set even for unknown types, which then return without a bucket and are never
        // picked up by later scans.
        message.isDeprecated = true
        var key: Int? = null
        when (message.ext?.type) {
            MSG_ANNOUNCEMENT -> key = 1
            MSG_NEWORDER, MSG_CANCELORDER,
            MSG_RECALLORDER, MSG_NEW_TRANSFER, MSG_TRANSFER_SUCCESS, MSG_TRANSFER_FAILED, MSG_NEW_GRAB_ORDER
            -> key = 2
            MSG_KINGHT_LITTLEREST, MSG_KINGHT_OFFLINE -> key = 3
            // 3000 cannot collide with the small keys 1 to 3.
            MSG_COMMON -> key = MSG_COMMON
        }
        if (key == null) {
            return
        }
        var list = mCluster.get(key)
        if (list == null) {
            list = mutableListOf()
            mCluster.put(key, list)
        }
        list.add(message)
    }

    /**
     * The announcement bucket only gates the work; the announcements themselves are taken from
     * msgList, the current reply's list.
     */
    private fun dispatch(msgList: List<NewMsgModel.MessageWrapper.Message>?) {

        //公告
        val annoucements = mCluster.get(1)
        if (!annoucements.isNullOrEmpty()) {

            val list = msgList?.filter { it.ext?.type == MSG_ANNOUNCEMENT }
            if (!list.isNullOrEmpty()) {
                // The server list is reversed before conversion, so updateCache gets the batch in
                // reverse order.
                val newList = list?.reversed()?.map { revertAnnounce(it) }
                AnnouncementManager.instance.updateCache(newList!!)
                val unread = AnnouncementManager.instance.getUnreadAnnounce()
                // A dialog or notification appears only when the unread announcement is
                // push-flagged and belongs to this batch.
                if (unread?.is_push == 1 && newList.contains(unread)) {
                    showDialogOrNotification(unread)
                }
            }

        }

        //订单
        val orders = mCluster.get(2)
        if (!orders.isNullOrEmpty()) {
            OrderListManager.instance.updateOrderList()
        }

        //其他
        val others = mCluster.get(3)
        if (!others.isNullOrEmpty()) {
            // Only the last message in the bucket is shown; earlier ones in the same poll are
            // dropped from view.
            showTipDialogOrNotification(others[others.size - 1])
            //跟其他的引起骑士状态的改变
            RiderManager.instance.updateRiderInfo()
        }


        val common = mCluster.get(MSG_COMMON)
        if (!common.isNullOrEmpty()) {
            showTipDialogOrNotification(common[common.size - 1])
        }
    }

    /**
     * Returns false and changes nothing for a key already cached; otherwise evicts if needed,
     * inserts and persists.
     */
    private fun mayUpdateCache(message: NewMsgModel.MessageWrapper.Message): Boolean {
        val key = "${message.ext?.type}@${message.ext?.mid}"
        mCache!!.let {
            if (it.containsKey(key)) return false
            // With 100 entries, a new key removes the first inserted one, keeping the size at 100.
            if (it.size == MAX_SIZE) {
                val keyToRemove = it.entries.iterator().next().key
                it.remove(keyToRemove)
            }
            it[key] = message

            //持久化
            persistentMsgQueue()
            return true
        }
    }

    /**
     * Writes the whole cache and the current token together; apply() saves to disk asynchronously.
     */
    private fun persistentMsgQueue() {
        val json = JsonHelper.getInstance().toJson(mCache)
        mSP.edit().apply {
            putString("key_reached_msg", json)
            putString("key_post_back", mPostBack)
            apply()
        }
    }

    //新消息转为公告
    private fun revertAnnounce(message: NewMsgModel.MessageWrapper.Message): AnnouncementModel.Announce {
        val announce = AnnouncementModel.Announce()
        announce.msgid = message.ext?.mid
        announce.title = message.title ?: ""
        announce.content = message.content
        announce.create_time = message.ext?.time
        // Converted announcements start as unread, and is_push defaults to 0 when ext lacks it.
        announce.is_read = "0"
        announce.is_push = message.ext?.is_push ?: 0
        announce.sub_title = message.ext?.sub_title
        announce.url = message.ext?.url
        return announce
    }

    private fun showDialogOrNotification(announce: AnnouncementModel.Announce) {
        var content = announce.content ?: ""
        if (announce.sub_title.isNullOrEmpty()) {
            // Content of 25 characters becomes its first 20 plus "...", 23 in all; a non-empty
            // sub_title replaces the content instead.
            content = if (content.length > 20) content.substring(0, 20) + "..." else content
        } else {
            content = announce.sub_title!!
        }

        val activity = SFKnightApplication.currentActivity
        // A dialog is used only while the current activity is on top; otherwise a notification
        // opens HomeActivity with the announcement as "extra".
        if (activity != null && PushMessageReceiver.isTopActivity(SFKnightApplication.CONTEXT, activity.javaClass.getName())) {

            DialogHelper.showTitledDualButtonDialog(
                    activity,
                    announce.title,
                    content,
                    "查看详情",
                    R.color.color_E7091D,
                    "关闭",
                    DialogInterface.OnClickListener { dialog, which ->
                        dialog.dismiss()
                        // In the dialog case the announcement is marked read only when "view
                        // details" is tapped; the notification branch marks it read at once.
                        AnnouncementManager.instance.readNews(announce)
                        val current = SFKnightApplication.currentActivity
                        current?.let {
                            AnnouncementDetailActivity.start(it, announce.url)
                        }
                    },
                    DialogInterface.OnClickListener { dialog, which -> dialog.dismiss() }).show()

        } else {
            val intent = Intent()
            intent.setClassName(SFKnightApplication.CONTEXT.packageName, HomeActivity::class.java.name)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.putExtra("extra", announce)

            NotificationHelper.showNotification(
                    SFKnightApplication.CONTEXT,
                    announce.title,
                    content,
                    "",
                    intent)
            AnnouncementManager.instance.readNews(announce)
        }
    }

    private fun showTipDialogOrNotification(message: NewMsgModel.MessageWrapper.Message) {
        val activity = SFKnightApplication.currentActivity
        if (activity != null && PushMessageReceiver.isTopActivity(SFKnightApplication.CONTEXT, activity.javaClass.getName())) {
            DialogHelper.showSingleButtonDialog(
                    activity,
                    message.content,
                    "我知道了",
                    R.color.color_333333,
                    DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() }).show()

            // After a dialog the entry leaves the cache and the change is saved; the notification
            // branch keeps it cached.
            val key = "${message.ext?.type}@${message.ext?.mid}"
            mCache?.remove(key)
            persistentMsgQueue()
        } else {
            val intent = Intent()
            intent.setClassName(SFKnightApplication.CONTEXT.packageName, HomeActivity::class.java.name)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            NotificationHelper.showNotification(
                    SFKnightApplication.CONTEXT,
                    message.title ?: "",
                    message.content ?: "",
                    message.sound,
                    intent)
        }
    }

    //直接订阅的消息，自己做缓存管理
    fun feedLocalTypedMessage(message: NewMsgModel.MessageWrapper.Message) {
        mCache!!.let {
            val key = "${message.ext?.type}@${message.ext?.mid}"
            if (!it.containsKey(key)) {
                if (it.size == MAX_SIZE) {
                    val keyToRemove = it.entries.iterator().next().key
                    it.remove(keyToRemove)
                }

                it[key] = message
                persistentMsgQueue()
            } else {
                // Removing and re-adding moves an existing key to the end, making it the newest
                // and last to be evicted.
                it.remove(key)
                it[key] = message
            }
        }
    }

    fun loadMsgQueue() {
        val json = mSP.getString("key_reached_msg", "")
        if (json!!.isEmpty()) {
            // Only the cache is emptied; mPostBack and mCluster keep their current values.
            mCache?.clear()
            return
        }
        mCache = JsonHelper.getInstance().fromJson<LinkedHashMap<String, NewMsgModel.MessageWrapper.Message>>(json,
                object : TypeToken<LinkedHashMap<String, NewMsgModel.MessageWrapper.Message>>() {

                }.type)
        // The JSON parse may give null, which is replaced by an empty map so later non-null
        // assertions hold.
        if (mCache == null) {
            mCache = LinkedHashMap(MAX_SIZE)

        }
        mPostBack = mSP.getString("key_post_back", "")
        mCluster.clear()
        mCache!!.let {
            it.entries.forEach {
                // Only undispatched entries are bucketed again; they stay in mCluster until the
                // next requestMsg dispatches and clears it.
                if (it.value.isDeprecated != true) {
                    cluster(it.value)
                }
            }
        }
    }

    fun requestMsg() {
        NewMsgTask.requestNewMsg(RequestNewMsgParam(mPostBack ?: "")) { model ->
            model?.data?.let {
                ringTimeInterval = it.ring_time_interval
                it.message?.let {
                    // The new token is saved to disk only by the next persistentMsgQueue call.
                    mPostBack = it.post_back
                    it.list?.let { l ->
                        if (!l.isEmpty()) {
                            l.forEach {
                                mayUpdateCache(it)
                            }
                        }
                    }

                    // The whole cache is scanned, not just this reply, so entries fed locally are
                    // bucketed too.
                    mCache!!.let {
                        if (it.entries.size > 0) {
                            var marked = false
                            it.entries.forEach {
                                if (it.value.isDeprecated != true) {
                                    cluster(it.value)
                                    marked = true
                                }
                            }
                            // Saving stores the deprecated flags, so a restart does not dispatch
                            // these entries again.
                            if (marked) {
                                persistentMsgQueue()
                            }
                        }
                    }

                    dispatch(it.list)
                    // Clearing after dispatch keeps the same buckets from being handled on the
                    // next poll.
                    mCluster.clear()
                }

                if (model?.errno == 0) {
                    // A time_interval of 60 gives 60000 ms; 0 gives 0, which falls back to 30000.
                    if (mTask.intervalMillis != it.time_interval * 1000L) {
                        mPollingTime = it.time_interval * 1000L
                        if (mPollingTime <= 0) {
                            mPollingTime = 30 * 1000L
                        }

                    }
                    // Runs only when errno is 0; the task and chosen interval are handed to
                    // AlignPollingManager.
                    AlignPollingManager.instance.compareTaskTime(mTask, mPollingTime)
                }

            }
        }
    }

    fun startPolling() {
        // Without rider info the call does nothing, so polling needs a later call to start.
        if (RiderManager.instance.riderInfoModel != null) {
            AlignPollingManager.instance.addTask(mTask)
        }
    }

    fun stopPolling() {
        AlignPollingManager.instance.removeTask(mTask)
    }


}
