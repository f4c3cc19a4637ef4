/*
 * Shared network settings: a changeable base URL, plus read and connect timeouts of 10000 ms each.
 */
package com.evrario.pass.core.net

class NetConfig {

    companion object {
        @JvmStatic
        var baseUrl: String = "https://203.0.113.10"
        @JvmStatic
        val readTimeout: Int = 10000
        @JvmStatic
        val connectTimeout: Int = readTimeout
    }
}
