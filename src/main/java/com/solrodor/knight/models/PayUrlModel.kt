/*
 * A payment URL with its type; Gson reads the JSON key pay_url into payUrl.
 */
package com.solrodor.knight.models

import com.google.gson.annotations.SerializedName

data class PayUrlModel(
    @SerializedName("pay_url")
    val payUrl: String,
    val type: String,
)
