/*
 * Holds a single unpaid money amount as a whole-number Int.
 */
package com.solrodor.knight.models

data class UnpaidModel(
    val unpaid_money: Int
)
