/*
 * Draws a span in a fixed colour without underline, and on tap passes the text given at
 * construction to a callback that does nothing until setCallback() is called.
 */
package com.solrodor.knight.widget

import android.graphics.Color
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

/**
 * @Description 链接span
 */
class LinkSpan(private val text: String, private val color: String = "#E7091D") : ClickableSpan() {

    private var callback: (String) -> Unit = { _ -> }

    /**
     * callback
     */
    fun setCallback(callback: (String) -> Unit) {
        this.callback = callback
    }

    override fun onClick(widget: View?) {
        callback(text)
    }

    /**
     * 更新样式
     */
    override fun updateDrawState(ds: TextPaint) {
        super.updateDrawState(ds)
        // parseColor throws for a string it cannot parse, and this happens at draw time.
        ds.color = Color.parseColor(color)
        ds.isUnderlineText = false
    }

}
