/*
 * Holds one order awaiting payment, with its amount, time and both addresses kept as nullable
 * strings.
 */
package com.solrodor.knight.models

data class ToPayOrderModel(
    val order_id: String?,
    val action_type: String?,
    val action_time: String?,
    val trade_amount: String?,
    val source_name: String?,
    val order_index: String?,
    val shop_address: String?,
    val user_address: String?
)
