package com.solrodor.knight.widget.helper

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/**
 * Clips a view to a rounded rectangle (or a circle). radii() holds eight floats, an x,y pair per corner:
 * top-left, top-right, bottom-right, bottom-left.
 */
class RoundRectHelper {

    private val radii = FloatArray(8)
    private val path = Path()
    private val bounds = RectF()
    private var roundAsCircle = false

    /**
     * Reads android:radius from the layout as the radius of all four corners.
     */
    fun initAttributes(context: Context, attrs: AttributeSet?) {
        val a = context.obtainStyledAttributes(attrs, intArrayOf(android.R.attr.radius))
        val radius = a.getDimensionPixelSize(0, 0).toFloat()
        a.recycle()
        radii.fill(radius)
    }

    fun radii(): FloatArray = radii

    fun setRoundAsCircle(roundAsCircle: Boolean) {
        this.roundAsCircle = roundAsCircle
    }

    fun updateBounds(view: View, width: Int, height: Int) {
        bounds.set(view.paddingLeft.toFloat(), view.paddingTop.toFloat(),
                (width - view.paddingRight).toFloat(), (height - view.paddingBottom).toFloat())
    }

    fun clipCanvas(canvas: Canvas) {
        path.reset()
        if (roundAsCircle) {
            path.addCircle(bounds.centerX(), bounds.centerY(), Math.min(bounds.width(), bounds.height()) / 2, Path.Direction.CW)
        } else {
            path.addRoundRect(bounds, radii, Path.Direction.CW)
        }
        canvas.clipPath(path)
    }
}
