/*
 * Holds one recharge option's price text and a mutable selection flag.
 */
package com.solrodor.knight.models

data class RechargeItemModel(
        val price: String,
        var isSelect: Boolean
)
