package com.solrodor.knight.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.RectF
import android.support.annotation.ColorRes
import android.support.annotation.Dimension
import android.util.AttributeSet
import android.view.View
import com.solrodor.knight.ResourceIds
import com.solrodor.util.DensityUtils

/**
 * 虚线
 * 单位都为dp
 */
class GapView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : View(context, attrs, defStyleAttr) {

    //分割线间隔
    private var gapWidth = 0
    //分割线宽度
    private var lineItemWidth = 0
    //分割线高度
    private var lineItemHeight = 0
    //颜色
    private var lineColor = 0
    //方向，0为水平方向，1为竖直方向
    private var orientation = 0
    //画笔
    private var paint: Paint
    //绘制范围
    private val rect = RectF()

    init {
        // Indices follow the GapView styleable order: 0 orientation, 1 gap, 2 color, 3 item
        // height, 4 item width. Defaults here are raw pixels, not dp.
        context.obtainStyledAttributes(attrs, ResourceIds.Styleable.GapView, defStyleAttr, 0).let {
            gapWidth = it.getDimensionPixelOffset(1, 5)
            lineItemWidth = it.getDimensionPixelOffset(4, 5)
            lineItemHeight = it.getDimensionPixelOffset(3, 4)
            lineColor = it.getColor(2, Color.WHITE)
            // Goes through setOrientation, so any value other than 0 also requests a layout.
            setOrientation(it.getInt(0, 0))
            it.recycle()
        }
        // Created after the attributes are read so the paint picks up lineColor.
        paint = Paint().apply {
            color = lineColor
            isAntiAlias = true
            style = Paint.Style.STROKE
        }
        // Software layer so the DashPathEffect dashes are drawn; hardware acceleration may not
        // apply them to lines.
        setLayerType(LAYER_TYPE_SOFTWARE, null)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val width = measuredWidth
        val height = measuredHeight
        // Orientation values other than 0 or 1 draw nothing.
        when (orientation) {
            0 -> {
                paint.strokeWidth = lineItemHeight.toFloat()
                paint.pathEffect = DashPathEffect(floatArrayOf(lineItemWidth.toFloat(), gapWidth.toFloat()), 0f)
                // Dashes are lineItemWidth px long and gapWidth px apart. Example: height 20 and
                // lineItemHeight 4 put the stroke centre at y = 10.
                canvas.drawLine(0f, height / 2f, width.toFloat(), height / 2f, paint)
            }
            1 -> {
                paint.strokeWidth = lineItemWidth.toFloat()
                paint.pathEffect = DashPathEffect(floatArrayOf(lineItemHeight.toFloat(), gapWidth.toFloat()), 0f)
                canvas.drawLine(width / 2f, 0f, width / 2f, height.toFloat(), paint)
            }
        }
    }

    fun setGapWidth(@Dimension width: Float) {
        // Setters take dp and convert to px, while XML attributes arrive already in px.
        gapWidth = DensityUtils.dp2px(context, width)
        invalidate()
    }

    fun setLineColor(@ColorRes color: Int) {
        // Takes a color resource id, not an ARGB value. The paint is updated too, because it was
        // built with the old color.
        lineColor = resources.getColor(color)
        paint.color = lineColor
        invalidate()
    }

    fun setLineItemHeight(@Dimension height: Float) {
        lineItemHeight = DensityUtils.dp2px(context, height)
        invalidate()
    }

    fun setLineItemWidth(@Dimension width: Float) {
        lineItemWidth = DensityUtils.dp2px(context, width)
        invalidate()
    }

    fun setOrientation(orientation: Int) {
        // Relayout happens only when the value actually changes.
        if (this.orientation != orientation) {
            this.orientation = orientation
            requestLayout()
        }
    }

    companion object
}
