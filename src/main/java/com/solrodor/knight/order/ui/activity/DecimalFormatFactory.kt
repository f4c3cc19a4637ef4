/*
 * Each call returns a new DecimalFormat showing up to two decimals, so 12.50 prints as 12.5.
 */
package com.solrodor.knight.order.ui.activity

import java.text.DecimalFormat

object DecimalFormatFactory : () -> DecimalFormat {
    override fun invoke(): DecimalFormat {
        return create()
    }

    private fun create(): DecimalFormat {
        return DecimalFormat("#######.##")
    }
}
