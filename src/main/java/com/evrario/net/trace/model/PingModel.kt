/*
 * Holds one ping result: the target address and its round-trip lines as strings.
 */
package com.evrario.net.trace.model

class PingModel {
    var ip :String? = ""
    var rtt_info: ArrayList<String> = ArrayList()
}
