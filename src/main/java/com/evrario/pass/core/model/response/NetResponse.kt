/*
 * Pairs a parsed result with a network status; success depends on the status alone, never on
 * jsonData.
 */
package com.evrario.pass.core.model.response

data class NetResponse<Result>(
    var jsonData: Result?,
    val status: NetStatus
) {
    @get:JvmName("netSuccess") val isNetSuccess get() = isNetSuccess()

    fun isNetSuccess(): Boolean {
        return status is NetStatusSuccess
    }
}
