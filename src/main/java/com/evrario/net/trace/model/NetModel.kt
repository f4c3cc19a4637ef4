/*
 * Holds network diagnostics for one domain: the ping result, the client IP, trace lines and DNS
 * servers.
 */
package com.evrario.net.trace.model

class NetModel {
    var ping_info: PingModel? = null
    var domain: String? = ""
    var user_ip: String? = ""
    var trace_info: ArrayList<String> = ArrayList()
    var dns_server: ArrayList<String> = ArrayList()
}
