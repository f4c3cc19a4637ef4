/*
 * Pairs the user and device description with the network diagnostics in one record.
 */
package com.evrario.net.trace.model

class TraceModel {
    var user_info: UserModel? = null
    var net_info: NetModel? = null
}
