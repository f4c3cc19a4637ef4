/*
 * Embeds a bitmap in styled text: the constructor wraps it in a drawable with each side capped
 * separately, and draw places that drawable using the line's font metrics instead of the baseline
 * alignment passed to the superclass.
 */
package com.solrodor.knight.order.display

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.text.style.DynamicDrawableSpan
import com.solrodor.util.DensityUtils

class BitmapSpan(private val context: Context, bitmap: Bitmap, maxWidth: Int, maxHeight: Int) : DynamicDrawableSpan(DynamicDrawableSpan.ALIGN_BASELINE) {

    override fun getDrawable(): Drawable? {
        return drawable
    }


    private var drawable: Drawable = BitmapDrawable(context.resources, bitmap)

    init {
        val realWidth: Int = drawable.intrinsicWidth
        val realHeight: Int = drawable.intrinsicHeight

        // Width and height are capped on their own, without keeping the aspect ratio, so a 300x100
        // bitmap with a 200x200 maximum gets 200x100 bounds and is squeezed.
        drawable.setBounds(0, 0, if (realWidth > maxWidth) maxWidth else realWidth, if (realHeight > maxHeight) maxHeight else realHeight)
    }

    override fun draw(canvas: Canvas, text: CharSequence, start: Int, end: Int, x: Float, top: Int, y: Int, bottom: Int, paint: Paint) {
        drawable.let {
            val fm = paint.fontMetricsInt
            // Center the drawable vertically on the text line, then lift it by 1dp
            val transY = (y + y + fm.descent + fm.ascent) / 2 - it.bounds.bottom / 2
            val addY = DensityUtils.dp2px(context, 1f)
            canvas.save()
            canvas.translate(x, (transY - addY).toFloat())

            it.draw(canvas)
            canvas.restore()
        }

    }
}
