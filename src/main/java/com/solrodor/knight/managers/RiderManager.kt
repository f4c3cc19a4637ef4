/*
 * Keeps one shared RiderInfoModel for the app, saves it as JSON in private SharedPreferences and
 * tells registered listeners when it changes. The model is set by initRiderInfo, restored from
 * storage by loadRiderInfo, or fetched from the server by updateRiderInfo through RequestManager.
 * changeWorkStatus edits the held model in place. The query methods return 0, false or null while
 * no model is loaded. isShopUI combines the rider's type and in-shop flag with order counts read
 * from OrderListManager.
 */
package com.solrodor.knight.managers

import android.content.Context
import com.google.gson.reflect.TypeToken
import com.solrodor.dns.RequestManager
import com.solrodor.dns.util.JsonHelper
import com.solrodor.knight.SFKnightApplication
import com.solrodor.knight.models.RiderInfoModel
import com.solrodor.knight.net.KnightOnSubscriberListener
import com.solrodor.knight.net.MotherModel
import com.solrodor.knight.rxservices.RiderInfoTask
import com.solrodor.push.core.util.PushLogger

class RiderManager private constructor() {
    /**
     * Holder builds the single instance, and the lazy instance property reads it on first access.
     */
    object Holder { val INSTANCE: RiderManager = RiderManager() }

    companion object {
        @JvmName("getInstanceKt") fun getInstance() = instance
        val instance: RiderManager by lazy { Holder.INSTANCE }

        /**
         * These match the work_status codes listed in the getRiderState doc.
         */
        const val WORKING = 1
        const val OFFLINE = 2
        const val LITTLEREST = 3

        /**
         * This names the preferences file. The entry inside it uses the separate key
         * "key_rider_info", and persistRiderInfo and loadRiderInfo must both use the same pair.
         */
        private const val KEY_RIDERINFO = "key_riderinfo"
    }

    /**
     * Writes the whole current model. apply() updates the in-memory preferences at once and writes
     * to disk in the background.
     */
    private fun persistRiderInfo() {
        val sp = SFKnightApplication.getContext().getSharedPreferences(KEY_RIDERINFO, Context.MODE_PRIVATE)
        val json = JsonHelper.getInstance().toJson(riderInfoModel)
        val editor = sp.edit()
        editor.putString("key_rider_info", json)
        editor.apply()
    }

    /**
     * The setter is private, so only initRiderInfo, loadRiderInfo and updateRiderInfo replace the
     * model. changeWorkStatus changes a field of the existing object.
     */
    var riderInfoModel: RiderInfoModel? = null
        private set

    fun addListener(listener: RiderInfoChangeListener) {
        // Duplicates are ignored, so a listener is notified only once per event.
        if (!mListeners.contains(listener)) {
            mListeners.add(listener)
        }
    }

    fun changeWorkStatus(work_status: Int) {
        // Does nothing while no model is loaded. Listeners get only onRiderInfoUpdate here, never
        // onRiderInfoChange.
        if (riderInfoModel != null) {
            riderInfoModel!!.work_status = work_status
            persistRiderInfo()
            for (l in mListeners) {
                l.onRiderInfoUpdate(riderInfoModel!!)
            }
        }
    }

    /**
     * 获取骑士的调度电话
     * @return 调度电话，若无，则返回null
     */
    fun getDispatchPhone(): String? {
        if (riderInfoModel != null) {
            return riderInfoModel!!.dispatch_phone
        }
        return null
    }


    /**
     * 骑士工作状态
     * @return 1=工作中／2=下线状态／3=休息中
     */
    // Property forms of getRiderState, isInShop, isShopUI and isZhudianRider, as most callers read them.
    val riderState: Int @JvmName("riderStateProp") get() = getRiderState()
    val isInShop: Boolean @JvmName("isInShopProp") get() = isInShop()
    val isShopUI: Boolean @JvmName("isShopUIProp") get() = isShopUI()
    val isZhudianRider: Boolean @JvmName("isZhudianRiderProp") get() = isZhudianRider()

    fun getRiderState(): Int {
        if (riderInfoModel != null) {
            // Returns 0 when no model is loaded, and 0 matches none of the status constants.
            return riderInfoModel!!.work_status
        }
        return 0
    }

    /**
     * 初始化骑士信息
     *
     * @param info 骑士信息实体
     */
    fun initRiderInfo(info: RiderInfoModel) {
        riderInfoModel = info
        // Replaces and saves the model without notifying any listener.
        persistRiderInfo()
    }

    /**
     * 骑士是否在店内
     * @return true 骑士在店内，false 骑士不在店内
     */
    fun isInShop(): Boolean {
        if (riderInfoModel != null) {
            // Only an in_shop value of exactly 1 counts. Any other value, or no model, gives
            // false.
            if (1 == riderInfoModel!!.in_shop) {
                return true
            }
        }
        return false
    }

    /**
     * 是否打开了ASR(语音助手)
     */
    fun isOpenASR(): Boolean {
        if (riderInfoModel != null) {
            // Only the exact string "1" counts as open.
            if ("1" == riderInfoModel!!.getIs_audio_ai_open()) {
                return true
            }
        }
        return false
    }

    /**
     * 是否是店中的模式
     */
    fun isShopUI(): Boolean {
        // Whenever isZhudianRider is false, the result is false whatever the order counts are.
        if (!RiderManager.instance.isZhudianRider()) {
            return false
        }
        val mUnfinishOrderNum = OrderListManager.getInstance().getmUnfinishOrderNum()
        val acceptCount = OrderListManager.getInstance().getAcceptCount()
        val arrivedCount = OrderListManager.getInstance().getArrivedCount()
        val transferCount = OrderListManager.getInstance().getTransferCount()
        val fetchedCount = OrderListManager.getInstance().getFetchedCount()

        // Example in shop: 5 unfinished with transfer 1, accept 2, arrived 2 matches the first
        // sum, so true. With accept 2, arrived 1, fetched 1 and transfer 1, the first sum is 4 and
        // the second is 5, so still true.
        if (isInShop()) { //店中需要多一个已接单
            return if (mUnfinishOrderNum == transferCount + acceptCount + arrivedCount) {
                true
            } else mUnfinishOrderNum == transferCount + arrivedCount + fetchedCount + acceptCount
        }

        // 不店中时，去掉已接单之后的状态
        return mUnfinishOrderNum == transferCount + acceptCount
    }

    /**
     * 判断是否是注店的
     * @return 注店为true,否则，false
     */
    fun isZhudianRider(): Boolean {
        if (riderInfoModel != null) {
            // work_type is compared as the string "2".
            return "2" == riderInfoModel!!.work_type
        }
        return false
    }

    /**
     * 从sp加载骑士的信息
     * @return 骑士信息实体
     */
    fun loadRiderInfo(): RiderInfoModel? {
        val sp = SFKnightApplication.getContext().getSharedPreferences(KEY_RIDERINFO, Context.MODE_PRIVATE)
        // An absent entry yields the "" default, so the method returns null when nothing was
        // saved.
        val strJson = sp.getString("key_rider_info", "")!!
        if (strJson.isEmpty()) {
            return null
        }
        // The anonymous TypeToken supplies the target type to Gson. The loaded model replaces the
        // held one without notifying listeners.
        riderInfoModel = JsonHelper.getInstance().fromJson<RiderInfoModel>(strJson, object : TypeToken<RiderInfoModel>() {

        }.type)
        return riderInfoModel
    }

    fun removeListener(listener: RiderInfoChangeListener) {
        if (mListeners.contains(listener)) {
            mListeners.remove(listener)
        }
    }

    /**
     * 更新骑士的信息
     */
    fun updateRiderInfo() {
        // The result arrives asynchronously in the listener below. Responses with null data are
        // ignored.
        RequestManager.getInstance().add(RiderInfoTask()).setListener(object : KnightOnSubscriberListener<RiderInfoModel>() {
            override fun onsuccess(httpModel: MotherModel<RiderInfoModel>?) {
                if (httpModel != null && httpModel.getData() != null) {
                    // isSame must be computed before riderInfoModel is overwritten, or the
                    // comparison would compare the new data with itself.
                    val isSame = httpModel.getData() == riderInfoModel
                    riderInfoModel = httpModel.getData()
                    persistRiderInfo()
                    // Every successful response triggers onRiderInfoUpdate for all listeners.
                    // onRiderInfoChange fires only when the new data does not equal the previous
                    // model, which includes the first load after a null model.
                    for (l in mListeners) {
                        l.onRiderInfoUpdate(httpModel.getData()!!)
                    }
                    if (!isSame) {
                        for (l in mListeners) {
                            l.onRiderInfoChange(httpModel.getData()!!)
                        }
                    }
                }
            }

            // A failure is only logged. The model and the listeners are left untouched.
            override fun onfailure(e: Throwable?) { if (e?.message != null) PushLogger.error(e.message ?: "")
            }
        })
    }


    /**
     * Holds listeners in the order they registered. addListener and removeListener keep it free of
     * duplicates.
     */
    private val mListeners = mutableListOf<RiderInfoChangeListener>()

    /**
     * onRiderInfoUpdate runs on every refresh and on work-status changes. onRiderInfoChange runs
     * only when fetched data differs from the model it replaces.
     */
    interface RiderInfoChangeListener {
        fun onRiderInfoUpdate(riderInfoModel: RiderInfoModel)
        fun onRiderInfoChange(riderInfoModel: RiderInfoModel)
    }
}
