/*
 * Paints the view's area in one colour with a half-disc cut out of it. onDraw fills a half-disc
 * path, then draws a full-size filled bitmap through SRC_OUT. That mode keeps the bitmap only
 * where nothing was drawn, leaving the half-disc transparent. The circle sits against the right
 * edge, vertically centred, with radius arcSize; arcSide only picks which half of it is cut.
 */
package com.solrodor.knight.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PaintFlagsDrawFilter
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import com.solrodor.knight.ResourceIds
import com.solrodor.util.DensityUtils

class SFArcView @JvmOverloads constructor(context: Context,attrs: AttributeSet? = null,defStyleAttr:Int = 0): View(context,attrs,defStyleAttr) {

    /**
     * 绘制区域
     */
    private var viewRect:RectF? = null

    /**
     * 弧形区域
     */
    private var arcRect:RectF? = null

    /**
     * 半圆半径
     */
    private var arcSize = 0

    /**
     * 主要用来绘制半圆
     */
    private val paint = Paint()

    /**
     * 半圆路径
     */
    private val arcPath = Path()

    private var arcSide = ArcSide.Right

    private var arcColor = 0

    init {
        arcSize = DensityUtils.dp2px(context,60f)
        arcColor = Color.parseColor("#262B3C")

        if(attrs != null){
            val typedArray = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.SFArcView,defStyleAttr,0)

            // Index 0 is compared with the enum ordinals. Its default of 0 matches Left, so with
            // attributes present but no side set the side is Left, while a null attrs keeps Right.
            // Unknown values also fall back to Right.
            val side = typedArray.getInt(0,0)
            arcSide = if(side == ArcSide.Left.ordinal){
                ArcSide.Left
            }else if(side == ArcSide.Top.ordinal){
                ArcSide.Top
            }else if(side == ArcSide.Right.ordinal){
                ArcSide.Right
            }else if(side == ArcSide.Bottom.ordinal){
                ArcSide.Bottom
            }else{
                ArcSide.Right
            }

            arcSize = typedArray.getDimensionPixelSize(1, DensityUtils.dp2px(context,60f))
            arcColor = typedArray.getColor(2,android.graphics.Color.parseColor("#262B3C"))
            typedArray.recycle()
        }

        paint.isAntiAlias = true
        paint.style = Paint.Style.FILL
        paint.color = arcColor

        // The xfermode clears pixels in this view's own software layer rather than in what the
        // parent drew underneath.
        setLayerType(View.LAYER_TYPE_SOFTWARE,null)
    }

    private fun getBgBitmap():Bitmap{
        // A new bitmap is allocated on every call. Bitmap.createBitmap throws when width or height
        // is zero.
        val bitmap = Bitmap.createBitmap(width,height, Bitmap.Config.ARGB_8888)
        Canvas(bitmap)?.drawRect(viewRect,paint)
        return bitmap
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        canvas?.save()
        canvas?.drawFilter = PaintFlagsDrawFilter(0,Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

        if(viewRect == null){
            viewRect = RectF(0f,0f,width.toFloat(),height.toFloat())
        }else{
            viewRect?.set(0f,0f,width.toFloat(),height.toFloat())
        }

        // For a width of 300, a height of 200 and an arcSize of 60, the circle's box is (180, 40,
        // 300, 160), centred at (240, 100).
        val left = width - arcSize * 2.toFloat()
        val top = height / 2.toFloat() - arcSize
        val right = width.toFloat()
        val bottom = 2 * arcSize + top
        if(arcRect == null){
            arcRect = RectF(left, top,right,bottom)
        }else{
            arcRect?.set(left,top,right,bottom)
        }

        arcPath.reset()
        // Angles run clockwise from the positive x axis. Left sweeps from 90 to 270, the left
        // half; Top from -180 to 0; Right from -90 to 90; Bottom from 0 to 180.
        val start = when(arcSide){
            ArcSide.Left -> 90f
            ArcSide.Top -> -180f
            ArcSide.Right -> -90f
            else -> 0f
        }
        arcPath.addArc(arcRect, start,180f)

        canvas?.drawPath(arcPath, paint)

        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_OUT)
        // getBgBitmap runs after the xfermode is set and paints with the same paint. On an empty
        // bitmap, SRC_OUT still writes the full rectangle.
        canvas?.drawBitmap(getBgBitmap(),0.toFloat(),0.toFloat(),paint)

        paint.xfermode = null
        canvas?.restore()
    }

    enum class ArcSide {
        Left,Top,Right,Bottom

    }

}
