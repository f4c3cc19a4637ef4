/*
 * Monthly income summary in which order counts are nullable strings and totals are nullable
 * integers defaulting to zero.
 */
package com.solrodor.knight.models

data class MonthIncomeModel(val last_month_order_num: String?,
                            val last_month_total_amount: Int? = 0,
                            val this_month_order_num: String?,
                            val this_month_total_amount: Int? = 0)
