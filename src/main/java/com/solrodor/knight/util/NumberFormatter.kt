/*
 * Formats numbers with at most two fraction digits and drops trailing zeros, so 12.50 gives "12.5"
 * and 3.0 gives "3".
 */
package com.solrodor.knight.util

import java.text.DecimalFormat

object NumberFormatter {
    private val oneDecimalFormat by lazy {
        DecimalFormat("#######.#")
    }
    private val twoDecimalFormat by lazy {
        DecimalFormat("#######.##")
    }
    fun formatTwoDecimals(value: Double): String = twoDecimalFormat.format(value)

    /**
     * Divides cents by 100 first, so 1250 gives "12.5".
     */
    fun formatCents(value: Int): String = twoDecimalFormat.format(value.toDouble() / 100)

    fun formatAmount(value: Double): String = twoDecimalFormat.format(value)
}
