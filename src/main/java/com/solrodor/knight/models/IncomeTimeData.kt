/*
 * Pairs a date with an order count; since both have defaults, Kotlin also generates a no-argument
 * constructor.
 */
package com.solrodor.knight.models

data class IncomeTimeData(var date: String? = "", var order_num: Int = 0)
