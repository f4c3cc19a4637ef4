/*
 * Carries one deposit record: its type, integer amount, trade status and time string.
 */
package com.solrodor.knight.models

data class DepositData(
    /**
     * 流水类型
     */
    val type: String,
    val amount: Int,
    val trade_status: Int,
    val trade_time: String
)
