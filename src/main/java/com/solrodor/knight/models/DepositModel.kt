/*
 * Gson maps the keys deposit_amount, deposit_rules_url and deposit_limit_amount onto shorter
 * property names; url is nullable and mutable.
 */
package com.solrodor.knight.models

import com.google.gson.annotations.SerializedName

data class DepositModel(
    @SerializedName("deposit_amount")
    val amount: Int,
    @SerializedName("deposit_rules_url") var url: String?,
    @SerializedName("deposit_limit_amount") val limitAmount: Int
)
