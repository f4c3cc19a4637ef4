package com.solrodor.widget.loadingstate

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import com.solrodor.widget.loadingstate.dots.ScaleDotsIndicator

/**
 * Draws and animates an [IndicatorDrawable] (ScaleDotsIndicator unless another is named), sized within the
 * min/max width and height. show() makes it visible and starts the animation, hide() stops it and hides it.
 */
class LoadingIndicatorView : View {

    var indicator: IndicatorDrawable? = null
        private set

    private var mIndicatorColor = 0xFFFFFFFF.toInt()
    private var mMinWidth = 24
    private var mMaxWidth = 48
    private var mMinHeight = 24
    private var mMaxHeight = 48

    constructor(context: Context) : super(context) {
        setIndicator(null as String?)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        setIndicator(null as String?)
    }

    fun setIndicatorColor(color: Int) {
        mIndicatorColor = color
        indicator?.setColor(color)
    }

    fun setMMinWidth(minWidth: Int) {
        if (minWidth > 0) mMinWidth = minWidth
        requestLayout()
    }

    fun setMMaxWidth(maxWidth: Int) {
        if (maxWidth > 0) mMaxWidth = maxWidth
        requestLayout()
    }

    fun setMMinHeight(minHeight: Int) {
        if (minHeight > 0) mMinHeight = minHeight
        requestLayout()
    }

    fun setMMaxHeight(maxHeight: Int) {
        if (maxHeight > 0) mMaxHeight = maxHeight
        requestLayout()
    }

    /**
     * The name is a class name, either full or relative to this package (e.g. "dots.ScaleDotsIndicator");
     * null, empty or unknown gives a ScaleDotsIndicator.
     */
    fun setIndicator(indicatorName: String?) {
        var drawable: IndicatorDrawable? = null
        if (!indicatorName.isNullOrEmpty()) {
            val packageName = LoadingIndicatorView::class.java.name.substringBeforeLast('.')
            for (className in listOf(indicatorName, "$packageName.${indicatorName.removePrefix(".")}")) {
                drawable = try {
                    Class.forName(className).newInstance() as IndicatorDrawable
                } catch (e: Exception) {
                    null
                }
                if (drawable != null) break
            }
        }
        setIndicator(drawable ?: ScaleDotsIndicator())
    }

    private fun setIndicator(drawable: IndicatorDrawable) {
        indicator?.let {
            it.callback = null
            it.stop()
        }
        indicator = drawable
        drawable.callback = this
        drawable.setColor(mIndicatorColor)
        updateDrawableBounds(width, height)
        invalidate()
    }

    fun show() {
        visibility = VISIBLE
        indicator?.start()
    }

    fun hide() {
        indicator?.stop()
        visibility = GONE
    }

    fun start() = show()

    fun stop() = hide()

    fun startLoading() = show()

    fun stopLoading() = hide()

    override fun verifyDrawable(who: Drawable): Boolean = who === indicator || super.verifyDrawable(who)

    override fun invalidateDrawable(drawable: Drawable) {
        if (drawable === indicator) {
            invalidate()
        } else {
            super.invalidateDrawable(drawable)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = Math.max(mMinWidth, Math.min(mMaxWidth, MeasureSpec.getSize(widthMeasureSpec)))
        val height = Math.max(mMinHeight, Math.min(mMaxHeight, MeasureSpec.getSize(heightMeasureSpec)))
        setMeasuredDimension(resolveSize(width + paddingLeft + paddingRight, widthMeasureSpec),
                resolveSize(height + paddingTop + paddingBottom, heightMeasureSpec))
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        updateDrawableBounds(w, h)
    }

    private fun updateDrawableBounds(w: Int, h: Int) {
        indicator?.setBounds(paddingLeft, paddingTop, Math.max(paddingLeft, w - paddingRight), Math.max(paddingTop, h - paddingBottom))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        indicator?.draw(canvas)
    }

    override fun onDetachedFromWindow() {
        indicator?.stop()
        super.onDetachedFromWindow()
    }
}
