/*
 * Runs a network diagnosis for one domain on an AsyncTask background thread and reports it as a
 * text log plus a TraceModel. doInBackground calls runDiagnosis, which logs app and device
 * details, then checks connectivity, local IP and DNS, and resolves the domain. Only when
 * connected does it hand the addresses to the shared PingManager and PingTraceRoute singletons,
 * with this task as their listener. Every log entry goes into logBuilder and through
 * publishProgress, so the listener gets each chunk on the main thread via onNetDiagnoUpdated and
 * the whole log via onNetDiagnoFinished from onPostExecute. Device and carrier values are cached
 * on the instance and fetched again only while empty.
 */
package com.evrario.net.trace

import android.annotation.SuppressLint
import android.content.Context
import android.os.AsyncTask
import android.os.Build
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.util.Log
import com.evrario.net.trace.appinfo.NetworkInfo
import com.evrario.net.trace.appinfo.getAppName
import com.evrario.net.trace.appinfo.getVersionCode
import com.evrario.net.trace.appinfo.getVersionName
import com.evrario.net.trace.model.NetModel
import com.evrario.net.trace.model.PingModel
import com.evrario.net.trace.model.TraceModel
import com.evrario.net.trace.model.UserModel
import java.net.InetAddress
import java.util.concurrent.Executor
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * Takes the target domain and optional user parameters; setListener must be called before execute,
 * because progress and results are dropped while listener is null.
 */
class NetDiagnosisTask(private val context: Context,
                        dormain: String, private val params: Map<String, String>?) : AsyncTask<String, String, String>(),PingManager.PingListener, PingTraceRoute.TraceListener {

    private val domain: String = dormain

    /**
     * Kept between runs on the same instance; collectDeviceInfo queries each one only while it is
     * null or empty.
     */
    private var deviceId:String? = null
    private var carrierName: String? = null
    private var countryIso:String? = null
    private var mobileCountryCode:String? = null
    private var mobileNetworkCode:String? = null

    /**
     * Set by checkNetworkState and read by runDiagnosis to decide whether ping and traceroute run
     * at all.
     */
    private var connected = false
    private var resolved = false
    private var pingSuccess = false

    private var networkType: String? = null
    private var localIp: String? = null
    private var gateway: String? = null
    private var dns1: String? = null
    private var dns2: String? = null
    /**
     * Assigned only when the resolver returns an address array; it stays null when resolution
     * yields nothing, and is passed to PingManager as its targets.
     */
    private var resolvedAddresses: Array<InetAddress>? = null
    /**
     * Host addresses from each successful resolution, handed to PingManager as its IP list.
     */
    private var ipAddresses = ArrayList<String>()

    /**
     * appendLog adds a newline to each entry, while the ping callbacks append their text exactly
     * as given.
     */
    private val logBuilder = StringBuilder(256)
    private var task: DiagnosisTaskHolder? = null
    /**
     * True from the start of runDiagnosis until cancelTask, so cancelTask acts at most once per
     * run.
     */
    private var running = false
    private var listener: DiagnosisListener? = null

    /**
     * Object handed to onNetDiagnoFinished; user_info and net_info are attached to it in init.
     */
    private val traceModel = TraceModel()
    private val netModel = NetModel()
    private val telephonyManager: TelephonyManager

    /**
     * Copies the eight recognised keys from params into a UserModel; an absent key leaves the
     * default, and a key present with a null value stores an empty string.
     */
    init {
        telephonyManager = context.applicationContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        val userModel = UserModel()
        if (params?.isNotEmpty() == true){
            if (params!!.containsKey("city")) {
                userModel.city = params["city"] ?: ""
            }
            if (params.containsKey("cuid")) {
                userModel.cuid = params["cuid"] ?: ""
            }
            if (params.containsKey("province")) {
                userModel.province = params["province"] ?: ""
            }
            if (params.containsKey("model")) {
                userModel.model = params["model"] ?: ""
            }
            if (params.containsKey("loc_lng")) {
                userModel.loc_lng = params["loc_lng"] ?: ""
            }
            if (params.containsKey("loc_lat")) {
                userModel.loc_lat = params["loc_lat"] ?: ""
            }
            if (params.containsKey("os")) {
                userModel.os = params["os"] ?: ""
            }
            if (params.containsKey("address")) {
                userModel.address = params["address"] ?: ""
            }
        }
        // netModel is attached here and written later by checkNetworkState, resolveDns and the
        // ping step.
        traceModel.user_info = userModel
        traceModel.net_info = netModel
    }
    /**
     * An empty domain returns an empty string without touching running or the log. Otherwise the
     * log is cleared and the steps run in order, since ping needs connected and resolvedAddresses
     * from checkNetworkState.
     */
    private fun runDiagnosis(): String {
        if (TextUtils.isEmpty(domain))
            return ""

        running = true
        logBuilder.setLength(0)
        appendLog("开始诊断...")
        collectDeviceInfo()
        checkNetworkState()
        if (connected) {
            appendLog("\n开始TCP连接测试...")
            // PingManager is a shared singleton, so targets, IP list and listener are set again on
            // every run; resolvedAddresses can still be null here if DNS failed.
            PingManager.instance.setTargets(resolvedAddresses)
            PingManager.instance.setIpList(ipAddresses)
            PingManager.instance.setVerbose(false)
            PingManager.instance.setListener(this)
            // A fresh PingModel is attached and passed to ping, and the boolean result is kept in
            // pingSuccess.
            netModel.ping_info = PingModel()
            pingSuccess = PingManager.instance.ping(netModel.ping_info!!)

            // Traceroute starts after ping returns, with its listener and stopped flag set first
            // because the instance is shared.
            appendLog("\n开始traceroute")
            PingTraceRoute.instance.setListener(this)
            PingTraceRoute.instance.setStopped(false)
            PingTraceRoute.instance.start(domain, netModel.trace_info)
        } else {
            appendLog("\n\n当前主机未联网,请检查网络！")
        }
        // onPostExecute ignores this return value and reads logBuilder instead.
        return logBuilder.toString()
    }

    /**
     * Does nothing unless running is true, so repeated calls from onPostExecute and onCancelled
     * cancel at most once per run.
     */
    private fun cancelTask(){
        if (!running){
            return
        }
        if (task != null){
            task = null
        }
        // This also sets the cancelled flag, which makes later onProgressUpdate calls return
        // early.
        cancel(true)
        running = false
    }

    /**
     * App and build details are logged on every call; device ID, carrier and network codes query
     * TelephonyManager or NetworkInfo only while the cached field is empty.
     */
    @SuppressLint("MissingPermission", "HardwareIds")
    private fun collectDeviceInfo() {
        appendLog("应用code:\t" + getVersionCode(context))

        appendLog("应用名称:\t" + getAppName(context))

        appendLog("应用版本:\t" + getVersionName(context))

        appendLog("机器类型:\t" + Build.MANUFACTURER + ":" + Build.BRAND + ":" + Build.MODEL)

        appendLog("系统版本:\t" + Build.VERSION.RELEASE)

        if (TextUtils.isEmpty(deviceId)){
            // From API 26 the IMEI is read directly. Any failure is caught and stores
            // "".
            deviceId = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    telephonyManager.imei
                }catch (e:Exception){
                    e.printStackTrace()
                    ""
                }
            } else {
                try {
                    telephonyManager.deviceId
                }catch (e:Exception){
                    e.printStackTrace()
                    ""
                }
            }
        }
        appendLog("机器ID:\t" + deviceId)

        if (TextUtils.isEmpty(carrierName)){
            carrierName = NetworkInfo.getCarrierName(context.applicationContext)
        }
        // The carrier is also copied into user_info.isp, with null stored as an empty string.
        traceModel.user_info?.isp = carrierName ?: ""
        appendLog("运营商:\t" + carrierName)
        if (TextUtils.isEmpty(countryIso)){
            countryIso = telephonyManager.networkCountryIso
        }
        appendLog("ISOCountryCode:\t" + countryIso)

        // MCC is the first three characters of networkOperator and MNC the next two, e.g. "12345"
        // gives 123 and 45. Three characters or fewer leave both null, and four set only MCC.
        if (TextUtils.isEmpty(mobileCountryCode)){
            val operator = telephonyManager.networkOperator
            if (operator.length > 3) {
                mobileCountryCode = operator.substring(0, 3)
                if (operator.length >= 5) {
                    mobileNetworkCode = operator.substring(3, 5)
                }
            }
        }
        // Codes that are still null are printed as the text null.
        appendLog("MobileCountryCode:\t$mobileCountryCode")

        appendLog("MobileNetworkCode:\t$mobileNetworkCode")
    }

    /**
     * Uses NetworkInfo.resolveDomain, whose map holds useTime as a String; remoteInet is taken as
     * the address array only when it is not a String, otherwise resolvedAddresses keeps its
     * previous value.
     */
    private fun resolveDns(host: String): Boolean {
        var useTimeText: String
        var resultText: String
        var resultMap = NetworkInfo.resolveDomain(host)
        val useTime = resultMap["useTime"] as String
        if (resultMap["remoteInet"] !is String){
            resolvedAddresses = resultMap["remoteInet"] as Array<InetAddress>?
        }
        // Above 5000 ms the time is shown in whole seconds by integer division, e.g. 7300 gives "
        // (7s)"; otherwise the raw text is kept, e.g. " (120ms)". Non-numeric text counts as 0.
        useTimeText = if ((useTime.toIntOrNull() ?: 0) > 5000) {
            " (" + (useTime.toIntOrNull() ?: 0) / 1000 + "s)"
        } else {
            " (" + useTime + "ms)"
        }
        var ips = ""

        // The lookup is retried only when the failed first attempt took over 10000 ms; a quicker
        // failure logs and returns false at once.
        if (resolvedAddresses == null) {
            //第一次尝试失败,第二次尝试
            if ((useTime.toIntOrNull() ?: 0) > 10000) {
                resultMap = NetworkInfo.resolveDomain(host)
                val useTime = resultMap["useTime"] as String
                if (resultMap["remoteInet"] !is String){
                    resolvedAddresses = resultMap["remoteInet"] as Array<InetAddress>
                }
                useTimeText = if ((useTime.toIntOrNull() ?: 0) > 5000) {
                    " (" + (useTime.toIntOrNull() ?: 0) / 1000 + "s)"
                } else {
                    " (" + useTime + "ms)"
                }

                if (resolvedAddresses == null) {
                    appendLog("DNS解析结果:\t解析失败$useTimeText")
                    return false
                }
                // Each address goes into netModel.dns_server, into ipAddresses and into a comma
                // list whose trailing comma is then cut, e.g. two addresses give "a,b".
                for (resolvedAddress in resolvedAddresses!!) {
                    netModel.dns_server.add(resolvedAddress.hostAddress)
                    ipAddresses.add(resolvedAddress.hostAddress)
                    ips += resolvedAddress.hostAddress + ","
                }
                ips = ips.substring(0, ips.length - 1)
                resultText = "DNS解析结果:\t$ips$useTimeText"
            } else {
                appendLog("DNS解析结果:\t解析失败$useTimeText")
                return false
            }
        } else {
            // Same collection as after a retry above.
            for (resolvedAddress in resolvedAddresses!!) {
                ipAddresses.add(resolvedAddress.hostAddress)
                ips += resolvedAddress.hostAddress + ","

                netModel.dns_server.add(resolvedAddress.hostAddress)
            }
            ips = ips.substring(0, ips.length - 1)
            resultText = "DNS解析结果:\t$ips$useTimeText"
        }
        appendLog(resultText)
        return true
    }

    /**
     * Sets connected and logs network type, local IP, gateway and DNS servers; the domain is
     * resolved only when connected, with the outcome stored in resolved.
     */
    private fun checkNetworkState() {
        appendLog("\n诊断域名 $domain")
        // check network info
        if (NetworkInfo.isNetworkConnected(context.applicationContext)) {
            connected = true
            appendLog("当前是否联网:\t已联网")
        } else {
            connected = false
            appendLog("当前是否联网:\t未联网")
        }

        networkType = NetworkInfo.getNetworkType(context)
        appendLog("当前联网类型:\t" + networkType)

        var localIpText = ""
        // Wi-Fi yields both a local IP and a gateway, other types only a mobile IP; offline,
        // user_ip is recorded as 127.0.0.1.
        if (connected) {
            if ("WIFI" == networkType) {
                localIp = NetworkInfo.getWifiIp(context)
                gateway = NetworkInfo.getGateway(context)
            } else {
                localIp = NetworkInfo.mobileIp
            }
            netModel.user_ip = localIp
            localIpText = "本地IP:\t$localIp"
        } else {
            netModel.user_ip = "127.0.0.1"
            localIpText = "本地IP:\t127.0.0.1"
        }
        appendLog(localIpText)

        // gateway is assigned only on Wi-Fi, so other network types skip this line unless an
        // earlier run on this instance set it.
        if (gateway != null) {
            appendLog("本地网关:\t$gateway")
        }

        var dnsText = ""
        if (connected) {
            dns1 = NetworkInfo.getDnsServer("dns1")
            dns2 = NetworkInfo.getDnsServer("dns2")

            dnsText = "本地DNS:\t$dns1,$dns2"
        } else {
            // Offline, the DNS servers are not queried and zeros are logged instead.
            dnsText = "本地DNS:\t0.0.0.0,0.0.0.0"
        }
        appendLog(dnsText)

        //check remote domain
        if (connected) {
            netModel.domain = domain
            appendLog("远端域名:\t$domain")
            resolved = resolveDns(domain)
        }
    }

    /**
     * Called on the background thread during the run and on the main thread from onPostExecute;
     * each entry is stored and published separately.
     */
    private fun appendLog(text: String) {
        logBuilder.append(text + "\n")
        publishProgress(text + "\n")
    }

    /**
     * The vararg params are ignored, since the domain comes from the constructor; a task cancelled
     * before it starts returns an empty log.
     */
    override fun doInBackground(vararg params: String): String {
        if (isCancelled()) {
            return ""
        }
        return runDiagnosis()
    }

    fun setListener(t: DiagnosisListener?) {
        this.listener = t
    }

    override fun onPostExecute(result: String?) {
        if (isCancelled()) {
            return
        }
        super.onPostExecute(result)
        // This line is in the log passed to onNetDiagnoFinished, but cancelTask sets the cancelled
        // flag before its queued progress update runs, so onProgressUpdate drops it.
        appendLog("\n网络诊断结束\n")
        cancelTask()
        if (listener != null) {
            val logStr = logBuilder.toString()
            listener!!.onNetDiagnoFinished(logStr, traceModel)
        }
    }

    /**
     * Pool sizes follow the CPU count: with 8 cores, core size is max(2, min(7, 4)) = 4 and
     * maximum 17; with 1 core they are 2 and 3. At most 50 tasks wait in the queue, and idle
     * threads above core size end after 30 s.
     */
    companion object {
        private val KEEP_ALIVE_SECONDS = 30

        private val CPU_COUNT = Runtime.getRuntime().availableProcessors()
        private val CORE_POOL_SIZE = Math.max(2, Math.min(CPU_COUNT - 1, 4))
        private val MAXIMUM_POOL_SIZE = CPU_COUNT * 2 + 1

        private val POOL_QUEUE = LinkedBlockingQueue<Runnable>(50)

        /**
         * Threads are named "SFAsyncTask #1", "#2" and so on; the counter is atomic because the
         * pool may create threads concurrently.
         */
        private val THREAD_FACTORY = object : ThreadFactory {
            private val threadNumber = AtomicInteger(1)

            override fun newThread(r: Runnable): Thread {
                return Thread(r, "SFAsyncTask #" + threadNumber.getAndIncrement())
            }
        }

        private var THREAD_POOL_EXECUTOR: Executor? = null

        init {
            THREAD_POOL_EXECUTOR = ThreadPoolExecutor(
                    CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE_SECONDS.toLong(),
                    TimeUnit.SECONDS, POOL_QUEUE, THREAD_FACTORY)
        }
    }

    /**
     * Cancels this task and asks both shared singletons to stop; the singletons are not tied to
     * this task instance.
     */
    fun stop() {
        this.cancel(true)
        PingManager.instance.stop()
        PingTraceRoute.instance.stop()
    }

    /**
     * A null result is ignored; any other text gets a newline through appendLog.
     */
    override fun onResult(result: String?) {
        if (result == null) return
        appendLog(result)
    }

    /**
     * Runs on the main thread. Every caller publishes a single string, so only values[0] is read,
     * and each chunk is also written to logcat at error level under tag SFNet.
     */
    protected override fun onProgressUpdate(vararg values: String) {
        if (isCancelled()) {
            return
        }
        super.onProgressUpdate(*values)
        Log.e("SFNet", values[0])
        if (listener != null) {
            listener!!.onNetDiagnoUpdated(values[0])
        }
    }

    /**
     * Ping output is stored and published as given, without the newline that appendLog adds.
     */
    override fun onPingLog(log: String) {
        logBuilder.append(log)
        publishProgress(log)
    }

    /**
     * Handled the same way as onPingLog.
     */
    override fun onPingMessage(log: String) {
        logBuilder.append(log)

        publishProgress(log)
    }

    override fun onFinished() {
        // do nothing
    }

    /**
     * AsyncTask calls this instead of onPostExecute after cancellation, so onNetDiagnoFinished is
     * not sent.
     */
    override fun onCancelled() {
        cancelTask()
    }

}
