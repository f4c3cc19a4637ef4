/*
 * Runs a hop-by-hop route trace by repeatedly calling the system ping command with a growing TTL
 * and turning each reply into a text line for a listener. start stores the caller's list, and
 * traceRoute loops one ping per TTL. Each output goes first to handlePingResult for router
 * replies, then to handleFailedPing for destination replies, timeouts or errors. Those two methods
 * share state with the loop: they advance the target's ttl and set finished to end it. All state
 * lives in one shared instance, so only one trace can run at a time.
 */
package com.evrario.net.trace

import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.regex.Pattern

/**
 * 此类封装了ping traceroute相关请求方法。实现原理：运用Linux命令ping；利用ttl（time to live：生命周期）对路由节点进行探测；
 * 每次 ping -c 1 -w 5 -t ttl 获取一跳路由节点，-w 5 等待 5s 超时，超时的节点以星号显示。
 */
class PingTraceRoute private constructor() {

    private val tag: String = "SFNetTraceRoute"

    /**
     * Receives one formatted line per hop via onResult and a single onFinished once the loop exits
     * without an exception.
     */
    private var listener: TraceListener? = null

    /**
     * Set by the result handlers to end the loop; reset to false at the start of every traceRoute.
     */
    private var finished: Boolean = false

    /**
     * Checked only between hops, and start never clears it, so after stop() a new trace needs
     * setStopped(false) first.
     */
    private var stopped: Boolean = false

    /**
     * Caller-owned list that each responding hop's address is appended to; start must assign it
     * before any handler runs.
     */
    private lateinit var hostList: ArrayList<String>

    companion object {
        val instance by lazy {
            InstanceHolder.instance
        }
    }

    private object InstanceHolder {
        val instance = PingTraceRoute()
    }

    /**
     * ttl is advanced in place by the handlers, so the loop sees each change on its next pass.
     */
    private class PingTarget internal constructor(val host: String, var ttl: Int)

    private class HostTarget internal constructor(host: String) {

        var host: String? = host
            private set

        init {
            // 若包含括号，取括号中的内容作为主机
            val m = Pattern.compile("(?<=\\().*?(?=\\))").matcher(host)
            if (m.find()) {
                this.host = m.group()
            }
        }
    }

    /**
     * Ping一次
     */
    private fun pingOnce(host: HostTarget): String {
        var result = ""
        var process: Process? = null
        try {
            process = Runtime.getRuntime().exec("ping -c 1 " + host.host!!)
            // Lines are joined with no separator, so the patterns match against one flat string.
            BufferedReader(InputStreamReader(process!!.inputStream)).use { reader ->
                var line: String?
                line = reader.readLine()
                while (line != null) {
                    result += line
                    line = reader.readLine()
                }
            }
            process.waitFor()
        } finally {
            process?.destroy()
        }
        return result
    }

    /**
     * 路由跟踪对象
     */
    private fun traceRoute(target: PingTarget) {
        finished = false
        var result = ""
        var process: Process? = null
        try {
            // ttl starts at 1 and the loop exits on reaching 30, so at most 29 hops (TTL 1 to 29)
            // are probed.
            while (!finished && target.ttl < 30 && !stopped) {
                val cmd = "ping -c 1 -w 5 -t " + target.ttl + " " + target.host
                // Destroys the previous hop's process before starting the next.
                process?.destroy()
                process = Runtime.getRuntime().exec(cmd)
                BufferedReader(InputStreamReader(process!!.inputStream)).use { reader ->
                    var line: String?
                    line = reader.readLine()
                    while (line != null) {
                        result += line
                        line = reader.readLine()
                    }
                }
                process.waitFor()

                Log.e("ping result", "result -> $result")
                // A "From <ip>" router reply is tried first; anything else is treated as a
                // destination reply, a timeout or an error.
                if (!handlePingResult(target, result)) {
                    handleFailedPing(target, result)
                }
                result = ""
            }
        } finally {
            process?.destroy()
        }
        listener?.onFinished()
    }

    /**
     * 解析结果
     */
    private fun handlePingResult(target: PingTarget, result: String): Boolean {

        // Capital "From" marks the time-exceeded line sent by an intermediate router; only dotted
        // IPv4 addresses match.
        val pat = Pattern.compile("(?<=From )(?:[0-9]{1,3}\\.){3}[0-9]{1,3}")
        val tm = Pattern.compile("(?<=time=).*?ms")
        val ma = pat.matcher(result)
        val record = StringBuilder(256)
        val handled = ma.find()
        if (handled) {
            val nodeIp = ma.group()
            // The TTL-limited probe carries no round-trip time, so the router is pinged again
            // directly to get one, e.g. "time=12.3 ms" yields "12.3 ms".
            val viaResult = pingOnce(HostTarget(nodeIp))
            if (viaResult.isEmpty()) { // 网络错误
                record.append("unknown host or network error\n")
                finished = true
            } else {
                val mt = tm.matcher(viaResult)
                hostList.add(nodeIp)
                if (mt.find()) {
                    val tms = mt.group()
                    record.append(target.ttl).append("\t\t").append(nodeIp).append("\t\t").append(tms)
                } else {
                    record.append(target.ttl).append("\t\t").append(nodeIp)
                }
                record.append("\t")
                listener?.onResult(record.toString())
                target.ttl++
            }
        }
        return handled
    }

    /**
     * 处理失败的ping结果
     */
    private fun handleFailedPing(target: PingTarget, result: String) {
        // Lowercase "from ...: icmp_seq=1 ttl=" is the echo reply from the destination itself,
        // which ends the trace.
        val pt = Pattern.compile("(?<=from ).*(?=: icmp_seq=1 ttl=)")
        val tm = Pattern.compile("(?<=time=).*?ms")
        val mt = pt.matcher(result)
        val record = StringBuilder(256)
        if (mt.find()) {
            val nodeIp = mt.group()
            hostList.add(nodeIp)
            val tm1 = tm.matcher(result)
            if (tm1.find()) {
                val tms = tm1.group()
                record.append(target.ttl).append("\t\t$nodeIp\t\t").append(tms).append("\t")
                listener?.onResult(record.toString())
            }
            finished = true
        } else {
            if (result.isEmpty()) {//  unknown host exception
                record.append("unknown host or network error\t")
                finished = true
            } else { // 超时显示星号
                // A reply with output but no address is shown as stars, and the next TTL is tried.
                record.append(target.ttl).append("\t\t").append("******")
                target.ttl++
            }
            listener?.onResult(record.toString())
        }
    }

    fun stop() {
        this.stopped = true
    }

    fun setStopped(stopped: Boolean) {
        this.stopped = stopped
    }

    fun setListener(listener: TraceListener) {
        this.listener = listener
    }

    interface TraceListener {
        fun onResult(result: String?)
        fun onFinished()
    }

    /**
     * Runs on the calling thread and returns only after the trace ends.
     */
    fun start(host: String, hostList: ArrayList<String>) {
        this.hostList = hostList
        traceRoute(PingTarget(host, 1))
    }
}
