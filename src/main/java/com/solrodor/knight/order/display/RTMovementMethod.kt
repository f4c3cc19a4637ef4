/*
 * Handles links in a TextView so that a ClickableSpan fires only on a quick tap. A press on a link
 * selects the link's text and records the time. A release on a link clicks the first span there
 * only if it comes within the debounce interval of the last such press; otherwise the release is
 * consumed silently. Touches off any link clear the selection and fall back to LinkMovementMethod,
 * as do null arguments and other actions.
 */
package com.solrodor.knight.order.display

import android.text.Selection
import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.MotionEvent
import android.view.View
import android.widget.TextView

class RTMovementMethod private constructor() : LinkMovementMethod() {
  companion object {
    /**
     * One shared instance, created on first use through Holder; the constructor is private.
     */
    val instance by lazy { Holder.instance }
  }

  object Holder {
    val instance = RTMovementMethod()
  }

  // a press on a link counts as a click only if it is released within this many milliseconds
  private val debounceInterval = 500L
  /**
   * Set on each press over a link and compared on release.
   */
  private var lastClickTime = 0L
  override fun onTouchEvent(widget: TextView?, buffer: Spannable?, event: MotionEvent?): Boolean {
    if (widget == null || buffer == null || event == null) {
      return super.onTouchEvent(widget, buffer, event)
    }
    when (event.action) {
      MotionEvent.ACTION_UP,
      MotionEvent.ACTION_DOWN -> {
        // Converts the touch to layout coordinates by removing padding and adding scroll before
        // looking up the character offset.
        var x = event.x
        var y = event.y
        x -= widget.totalPaddingLeft
        y -= widget.totalPaddingTop
        x += widget.scrollX
        y += widget.scrollY
        val layout = widget.layout
        val line = layout.getLineForVertical(y.toInt())
        val offset = layout.getOffsetForHorizontal(line, x)
        val spans = buffer.getSpans(offset, offset, ClickableSpan::class.java)
        return if (spans.isNotEmpty()) {
          if (event.action == MotionEvent.ACTION_UP) {
            if (System.currentTimeMillis() - lastClickTime < debounceInterval) {
              spans[0].onClick(widget as View)
            } else
              return true
          } else if (event.action == MotionEvent.ACTION_DOWN) {
            Selection.setSelection(buffer,
                buffer.getSpanStart(spans[0]), buffer.getSpanEnd(spans[0]))
            lastClickTime = System.currentTimeMillis()
          }
          true
        } else {
          Selection.removeSelection(buffer)
          super.onTouchEvent(widget, buffer, event)
        }
      }
      else -> return super.onTouchEvent(widget, buffer, event)
    }
  }
}
