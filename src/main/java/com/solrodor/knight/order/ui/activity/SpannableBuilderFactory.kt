/*
 * Each call returns a new empty SpannableStringBuilder, so callers never share or append to one
 * another's text.
 */
package com.solrodor.knight.order.ui.activity

import android.text.SpannableStringBuilder

object SpannableBuilderFactory : () -> SpannableStringBuilder {
    override fun invoke(): SpannableStringBuilder {
        return create()
    }

    private fun create(): SpannableStringBuilder {
        return SpannableStringBuilder()
    }
}
