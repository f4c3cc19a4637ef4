package com.evrario.net.trace.appinfo

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.telephony.TelephonyManager
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface

/**
 * Network facts for the diagnosis log: connection state and type, local addresses, DNS servers,
 * and a timed domain lookup.
 */
object NetworkInfo {

    fun getCarrierName(context: Context): String {
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        return tm.networkOperatorName ?: ""
    }

    fun isNetworkConnected(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val info = cm.activeNetworkInfo
        return info != null && info.isConnected
    }

    /**
     * "WIFI", "2G", "3G", "4G", or "UNKNOWN" / "NONE".
     */
    @SuppressLint("MissingPermission")
    fun getNetworkType(context: Context): String {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val info = cm.activeNetworkInfo ?: return "NONE"
        if (info.type == ConnectivityManager.TYPE_WIFI) return "WIFI"
        return when (info.subtype) {
            TelephonyManager.NETWORK_TYPE_GPRS, TelephonyManager.NETWORK_TYPE_EDGE,
            TelephonyManager.NETWORK_TYPE_CDMA, TelephonyManager.NETWORK_TYPE_1xRTT,
            TelephonyManager.NETWORK_TYPE_IDEN -> "2G"
            TelephonyManager.NETWORK_TYPE_UMTS, TelephonyManager.NETWORK_TYPE_EVDO_0,
            TelephonyManager.NETWORK_TYPE_EVDO_A, TelephonyManager.NETWORK_TYPE_HSDPA,
            TelephonyManager.NETWORK_TYPE_HSUPA, TelephonyManager.NETWORK_TYPE_HSPA,
            TelephonyManager.NETWORK_TYPE_EVDO_B, TelephonyManager.NETWORK_TYPE_EHRPD,
            TelephonyManager.NETWORK_TYPE_HSPAP -> "3G"
            TelephonyManager.NETWORK_TYPE_LTE -> "4G"
            else -> "UNKNOWN"
        }
    }

    fun getWifiIp(context: Context): String {
        val wm = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        return intToIp(wm.connectionInfo.ipAddress)
    }

    fun getGateway(context: Context): String {
        val wm = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        return intToIp(wm.dhcpInfo.gateway)
    }

    /**
     * The first non-loopback IPv4 address of any interface, or null.
     */
    val mobileIp: String?
        get() {
            try {
                for (nif in NetworkInterface.getNetworkInterfaces()) {
                    for (address in nif.inetAddresses) {
                        if (!address.isLoopbackAddress && address is Inet4Address) {
                            return address.hostAddress
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return null
        }

    /**
     * Reads the system property net.<name> (e.g. "dns1") with getprop.
     */
    fun getDnsServer(name: String): String? {
        var process: Process? = null
        try {
            process = Runtime.getRuntime().exec("getprop net.$name")
            BufferedReader(InputStreamReader(process.inputStream)).use { reader ->
                return reader.readLine()?.trim()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        } finally {
            process?.destroy()
        }
    }

    /**
     * "useTime": the lookup's milliseconds as text; "remoteInet": the Array<InetAddress>, or the
     * string "null" when the lookup failed.
     */
    fun resolveDomain(host: String): Map<String, Any> {
        val map = HashMap<String, Any>()
        val start = System.currentTimeMillis()
        var addresses: Array<InetAddress>? = null
        try {
            addresses = InetAddress.getAllByName(host)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        map["useTime"] = (System.currentTimeMillis() - start).toString()
        map["remoteInet"] = addresses ?: "null"
        return map
    }

    private fun intToIp(ip: Int): String {
        return (ip and 0xFF).toString() + "." + (ip shr 8 and 0xFF) + "." + (ip shr 16 and 0xFF) + "." + (ip shr 24 and 0xFF)
    }
}
