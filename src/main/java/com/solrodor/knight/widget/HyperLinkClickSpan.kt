package com.solrodor.knight.widget

import android.graphics.Color
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

/**
 * A clickable text span drawn in [color] (e.g. "#F94C09") without underline; a tap runs the callback.
 */
class HyperLinkClickSpan(val text: String, private val color: String) : ClickableSpan() {

    private var callback: (() -> Unit)? = null

    fun setCallback(callback: () -> Unit) {
        this.callback = callback
    }

    override fun onClick(widget: View) {
        callback?.invoke()
    }

    override fun updateDrawState(ds: TextPaint) {
        ds.color = Color.parseColor(color)
        ds.isUnderlineText = false
    }
}
