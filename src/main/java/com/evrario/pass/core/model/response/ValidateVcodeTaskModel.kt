/*
 * Holds the token Gson reads from the JSON "token" field, possibly null.
 */
package com.evrario.pass.core.model.response

import com.google.gson.annotations.SerializedName

data class ValidateVcodeTaskModel(
        @SerializedName("token")
        val token: String?
)
