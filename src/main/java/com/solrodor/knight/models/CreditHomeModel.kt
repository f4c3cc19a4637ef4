/*
 * Groups two credit amounts kept as strings, an optional to-pay order list and a help URL.
 */
package com.solrodor.knight.models

data class CreditHomeModel(
    val credit_total_amount: String?, val credit_right_amount: String?,
    val to_pay_order_list: List<ToPayOrderModel>?, val help_h5_url: String?
)
