/*
 * Clips a FrameLayout's children to a rounded shape held by RoundRectHelper. Radii live in an
 * eight-float array as x/y pairs, used by the setters and getters here as 0–1 top left, 2–3 top
 * right, 4–5 bottom right and 6–7 bottom left. Setters write the values and invalidate.
 * onSizeChanged hands the new size to the helper, and dispatchDraw applies the clip only around
 * the children's drawing.
 */
package com.solrodor.knight.widget

import android.content.Context
import android.graphics.Canvas
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.solrodor.knight.widget.helper.RoundRectHelper

open class SFCardView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {

    private val cornerHelper = RoundRectHelper()

    init {
        cornerHelper.initAttributes(context, attrs)

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        }
    }

    override fun dispatchDraw(canvas: Canvas) {
        //clipCanvas之前保存状态，clip调用，super.dispatchDraw后恢复状态
        val clipCanvasState = canvas.save()
        cornerHelper.clipCanvas(canvas)
        super.dispatchDraw(canvas)
        // restoreToCount also undoes any saves made above clipCanvasState during clipCanvas.
        canvas.restoreToCount(clipCanvasState)
    }

    fun setBottomLeftRadius(bottomLeftRadius: Int) {
        val radius = bottomLeftRadius.toFloat()
        cornerHelper.radii()[6] = radius
        cornerHelper.radii()[7] = radius
        invalidate()
    }

    fun setBottomRightRadius(bottomRightRadius: Int) {
        val radius = bottomRightRadius.toFloat()
        cornerHelper.radii()[4] = radius
        cornerHelper.radii()[5] = radius
        invalidate()
    }

    /**
     * Writes the same value into all eight entries, so the x and y radii of every corner match.
     */
    fun setRadius(radius: Float) {
        for (i in cornerHelper.radii().indices) {
            cornerHelper.radii()[i] = radius
        }
        invalidate()
    }

    fun setRoundAsCircle(roundAsCircle: Boolean) {
        cornerHelper.setRoundAsCircle(roundAsCircle)
        invalidate()
    }

    /**
     * Each corner getter reads only the x entry of its pair.
     */
    val bottomLeftRadius: Float
        get() = cornerHelper.radii()[6]

    val bottomRightRadius: Float
        get() = cornerHelper.radii()[4]

    val topLeftRadius: Float
        get() = cornerHelper.radii()[0]

    val topRightRadius: Float
        get() = cornerHelper.radii()[2]

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        measureChildren(widthMeasureSpec, heightMeasureSpec)
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        cornerHelper.updateBounds(this, width, height)
    }

    fun setTopLeftRadius(topLeftRadius: Int) {
        val radius = topLeftRadius.toFloat()
        cornerHelper.radii()[0] = radius
        cornerHelper.radii()[1] = radius
        invalidate()
    }

    fun setTopRightRadius(topRightRadius: Int) {
        val radius = topRightRadius.toFloat()
        cornerHelper.radii()[2] = radius
        cornerHelper.radii()[3] = radius
        invalidate()
    }
}
