/*
 * Animates a check mark drawn in two strokes around the view's centre. onDraw grows the first
 * stroke by progressStep each frame and then switches to the second. After drawing, it posts a
 * message that the handler turns into invalidate 10 ms later, so drawing drives its own loop until
 * the second stroke reaches full length. restartAnimation resets progress and starts the loop, and
 * detaching from the window drops any pending frame.
 */
package com.solrodor.knight.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Handler
import android.os.Message
import android.util.AttributeSet
import android.view.View
import com.solrodor.knight.ResourceIds

class RightMarkView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : View(context, attrs, defStyleAttr) {

    private var markWidth = 50
    private var markHeight = 50
    private var strokeWidth = 8

    private var progress = 0.0f
    private var progressStep = 0.1f
    private var finished = false
    private val paint = Paint()
    private var strokeColor = Color.WHITE

    /**
     * Handler() binds to the looper of the thread that creates the view, so invalidate runs on
     * that thread.
     */
    private val handler = object :Handler() {
        override fun handleMessage(msg: Message?) {
            super.handleMessage(msg)
            when(msg?.what){
                MSG_WHAT_RENDER_ANI -> invalidate()
            }
        }
    }

    init {
        if (attrs != null) {
            // Attributes are read by position in the styleable array: 0 colour, 1 height, 2 stroke
            // width, 3 width. Each falls back to the field's default.
            val typedArray = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.RightMarkView, defStyleAttr, 0)
            markWidth = typedArray.getDimensionPixelSize(3, 50)
            markHeight = typedArray.getDimensionPixelSize(1, 50)
            strokeWidth = typedArray.getDimensionPixelSize(2, 8)
            strokeColor = typedArray.getColor(0, Color.WHITE)
            typedArray.recycle()
        }
        paint.color = strokeColor
        paint.isAntiAlias = true
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = strokeWidth.toFloat()
        paint.strokeCap = Paint.Cap.ROUND
    }

    fun restartAnimation() {
        progress = 0.0f
        finished = false
        handler.sendEmptyMessage(MSG_WHAT_RENDER_ANI)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        handler.removeCallbacksAndMessages(null)
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        val x0 = width / 2
        val y0 = height / 2
        if (!finished) {
            // With markWidth and markHeight of 50, the stroke runs from (x0-25, y0) to
            // (x0-25+25*progress, y0+25*progress), reaching (x0, y0+25) at progress 1. markWidth /
            // 2 is integer division.
            canvas?.drawLine((x0 - markWidth / 2).toFloat(), y0.toFloat(), ((x0 - markWidth / 2) + markWidth / 2 * progress), (y0 + markHeight / 2 * progress), paint)
            if (progress >= 1.0f) {
                progress = 0.0f
                finished = true
            } else {
                progress += progressStep
            }
        } else if (finished) {
            canvas?.drawLine((x0 - markWidth / 2.0f), y0.toFloat(), x0.toFloat(), (y0 + markHeight / 2.0f), paint)
            // The first stroke is redrawn whole. The second grows from (x0, y0+25) and reaches
            // (x0+25, y0-25) at progress 1 for a 50×50 mark.
            canvas?.drawLine(x0.toFloat(), (y0 + markHeight.toFloat() / 2), (x0 + markWidth / 2 * progress), (y0 + markHeight / 2 - markHeight * progress), paint)

            // Ends the loop: once the second stroke is complete no further frame is posted, so
            // later invalidate calls just redraw the full mark.
            if (progress >= 1.0f) return
            progress += progressStep
            if (progress > 1) {
                progress = 1.0f
            }
        }
        handler.sendEmptyMessageDelayed(MSG_WHAT_RENDER_ANI, 10)
    }

    fun setMarkHeight(markHeight: Int) {
        this.markHeight = markHeight
        invalidate()
    }

    fun setMarkWidth(markWidth: Int) {
        this.markWidth = markWidth
        invalidate()
    }

    fun setStrokeWidth(stokeWidth: Int) {
        strokeWidth = stokeWidth
        paint.strokeWidth = stokeWidth.toFloat()
        invalidate()
    }

    companion object {
        private const val MSG_WHAT_RENDER_ANI = 101
    }

}
