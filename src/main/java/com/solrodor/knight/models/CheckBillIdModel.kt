/*
 * Holds a nullable bill id and order id, both defaulting to empty strings.
 */
package com.solrodor.knight.models

data class CheckBillIdModel(
    val sf_bill_id: String? = "",
    val order_id: String? = "",
)
