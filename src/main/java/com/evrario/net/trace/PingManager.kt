package com.evrario.net.trace

import com.evrario.net.trace.model.PingModel
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket

/**
 * The TCP connection test: connects to port 443 (the app's hosts serve HTTPS) of each resolved
 * address a few times and reports each connect time. The first address that connects fills the PingModel.
 */
class PingManager private constructor() {

    interface PingListener {
        fun onPingLog(log: String)
        fun onPingMessage(log: String)
    }

    private var targets: Array<InetAddress>? = null
    private var ipList: List<String> = ArrayList()
    private var verbose = false
    private var listener: PingListener? = null
    @Volatile
    private var stopped = false

    companion object {
        private const val PORT = 443
        private const val TIMEOUT = 6000
        private const val COUNT = 4

        val instance by lazy { PingManager() }
    }

    fun setTargets(targets: Array<InetAddress>?) {
        this.targets = targets
    }

    fun setIpList(ipList: List<String>) {
        this.ipList = ipList
    }

    fun setVerbose(verbose: Boolean) {
        this.verbose = verbose
    }

    fun setListener(listener: PingListener?) {
        this.listener = listener
    }

    fun stop() {
        stopped = true
    }

    /**
     * True when any address accepted a connection.
     */
    fun ping(model: PingModel): Boolean {
        stopped = false
        val addresses = targets
        if (addresses == null || addresses.isEmpty()) {
            listener?.onPingLog("\n无可连接的地址")
            return false
        }
        var success = false
        for ((index, address) in addresses.withIndex()) {
            if (stopped) break
            val ip = if (index < ipList.size) ipList[index] else address.hostAddress
            listener?.onPingLog("\nconnect to host $ip...\n")
            val times = ArrayList<String>()
            for (i in 0 until COUNT) {
                if (stopped) break
                val time = connect(address)
                if (time >= 0) {
                    times.add(time.toString())
                    listener?.onPingLog("${i + 1}'s time=${time}ms, ")
                } else {
                    listener?.onPingLog("${i + 1}'s time=TimeOut, ")
                }
                if (verbose) listener?.onPingMessage("connect $ip:$PORT ${if (time >= 0) "ok" else "failed"}\n")
            }
            if (times.isNotEmpty() && !success) {
                success = true
                model.ip = ip
                model.rtt_info.addAll(times)
            }
        }
        return success
    }

    /**
     * Milliseconds of one connect, or -1 when it failed.
     */
    private fun connect(address: InetAddress): Long {
        val socket = Socket()
        val start = System.currentTimeMillis()
        return try {
            socket.connect(InetSocketAddress(address, PORT), TIMEOUT)
            System.currentTimeMillis() - start
        } catch (e: Exception) {
            -1
        } finally {
            try {
                socket.close()
            } catch (e: Exception) {
            }
        }
    }
}
