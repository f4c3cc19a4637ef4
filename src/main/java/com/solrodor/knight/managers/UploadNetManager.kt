package com.solrodor.knight.managers

import android.os.Build
import android.text.TextUtils
import com.baidu.android.common.util.CommonParam
import com.solrodor.dns.util.JsonHelper
import com.solrodor.knight.DeviceInfo
import com.solrodor.knight.SFKnightApplication
import com.solrodor.knight.models.UploadNetModel
import com.solrodor.knight.net.MotherModel
import com.solrodor.knight.task.UploadNetParam
import com.solrodor.knight.task.UploadnetinfoTask
import com.solrodor.mapsdk.location.SFLocationManager
import com.evrario.net.trace.DiagnosisListener
import com.evrario.net.trace.NetDiagnosisTask
import com.evrario.net.trace.model.TraceModel
import java.util.Random

/**
 * Singleton, built lazily on first access, that receives the diagnosis callbacks itself.
 */
class UploadNetManager private constructor() : DiagnosisListener {

    companion object {
        @JvmName("getInstanceKt") fun getInstance() = instance
        val instance by lazy { Holder.INSTANCE }
    }

    private object Holder {
        val INSTANCE = UploadNetManager()
    }

    private var service: NetDiagnosisTask? = null
    private val hostList: MutableList<String> =
        mutableListOf("www.baidu.com", "netcheck.example")
    private val random = Random()
    private val gson = JsonHelper.create()
    private var userInfo = ""
    private var netInfo = ""
    private var mPollingTime = 1000L * 60 * 5
    private var mLastTime = System.currentTimeMillis()
    private var mTask: PollingTask

    init {
        mTask = PollingTask(mPollingTime) {
            // Skips a tick if less than mPollingTime has passed since the last trace started.
            if (System.currentTimeMillis() - mLastTime >= mPollingTime) {
                mLastTime = System.currentTimeMillis()
                startTrace()
            }
        }
    }

    /**
     * 上传网络诊断信息
     */
    private fun uploadNetData() {
        // Upload only once both JSON strings are set, which onNetDiagnoFinished does.
        if (TextUtils.isEmpty(userInfo)) {
            return
        }

        if (TextUtils.isEmpty(netInfo)) {
            return
        }

        val param = UploadNetParam(userInfo, netInfo)
        UploadnetinfoTask.submit(param) { result: MotherModel<UploadNetModel>? ->
            result?.data?.let { model ->
                //刷新本地host集合,用作网络诊断
                model.domain_list?.let { domainList ->
                    if (domainList.isNotEmpty()) {
                        // The list is replaced only by a non-empty one, so startTrace never takes
                        // the modulo of zero.
                        hostList.clear()
                        hostList.addAll(domainList)
                    }
                }
                //如果当前设置的轮询时间和新的配置的时间不一样则刷新时间
                if (mTask.intervalMillis != model.time_interval * 1000L) {
                    // time_interval is in seconds; zero or negative falls back to 300000 ms (5
                    // minutes).
                    AlignPollingManager.getInstance().compareTaskTime(
                        mTask,
                        if (model.time_interval > 0) model.time_interval * 1000L
                        else 1000L * 60 * 5
                    )
                }
            }
        }
    }

    override fun onNetDiagnoFinished(log: String, model: TraceModel) {
        userInfo = gson.toJson(model.user_info)
        netInfo = gson.toJson(model.net_info)
        uploadNetData()
    }

    override fun onNetDiagnoUpdated(log: String) {
    }

    /**
     * 开始网络诊断
     */
    fun startTrace() {
        // Stops the previous diagnosis so only one task runs at a time.
        service?.stop()
        val params = HashMap<String, String>()
        val cuid = CommonParam.getCUID(SFKnightApplication.sContext)
        params["cuid"] = cuid
        params["os"] = "Android ${DeviceInfo.getOsVersion()}"
        params["model"] = "${Build.BRAND},${DeviceInfo.getModel()}"

        val location = SFLocationManager.getInstance().location
        location?.let {
            params["address"] = it.addrStr
            params["city"] = it.city
            params["province"] = it.aMapLocation.province
            params["loc_lat"] = it.latitude.toString()
            params["loc_lng"] = it.longitude.toString()
        }
        // With two hosts, nextInt(100) returning 37 gives index 1.
        val host = hostList[random.nextInt(100) % hostList.size]
        service = NetDiagnosisTask(
            SFKnightApplication.sContext,
            host, params
        )
        // The listener is set before execute so the finish callback reaches this instance.
        service?.setListener(this)
        service?.execute()
    }
}
