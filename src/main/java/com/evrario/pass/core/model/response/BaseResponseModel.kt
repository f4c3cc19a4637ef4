/*
 * Wraps a server reply as a generic data payload, an errno and an error message, and counts the
 * reply as successful only when errno is zero.
 */
package com.evrario.pass.core.model.response

import com.google.gson.annotations.SerializedName

class BaseResponseModel<T> {
    var data: T? = null

    /**
     * Parsed from errnoText, so an empty, missing or non-numeric value reads as -1 and the reply
     * fails.
     */
    var errno: Int
        get() {
            return errnoText.toIntOrNull() ?: -1
        }
        set(value) {
            errnoText = value.toString()
        }
    // raw "errno" value from the response, kept as text
    @SerializedName("errno")
    private var errnoText: String = ""
    var errmsg: String = ""

    @get:JvmName("resultSuccessful") val isResultSuccessful get() = isResultSuccessful()

    fun isResultSuccessful(): Boolean {
        return errno == 0
    }
}
