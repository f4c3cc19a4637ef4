/*
 * Base drawable for loading indicators that owns one shared fill paint, a drawing rectangle and a
 * list of animators built on first use. A subclass supplies createAnimators(), which runs once on
 * the first start(), and onDraw(), which draw() calls with the shared paint. Update listeners
 * registered with putUpdateListener are attached to their animators each time start() runs, and
 * stop() removes all of them again, so they must be registered before starting. Bounds given to
 * the drawable are copied into a separate rectangle that drawWidth and drawHeight read.
 */
package com.solrodor.widget.loadingstate

import android.animation.ValueAnimator
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable

abstract class IndicatorDrawable : Drawable(), Animatable {
    private var mAlpha = 255

    private val mPaint = Paint()

    /**
     * Null until the first start(); then holds whatever createAnimators() returned.
     */
    private var mAnimators: ArrayList<ValueAnimator>? = null
    /**
     * Keeps createAnimators() from being called again, so later start() calls reuse the same
     * animators.
     */
    private var mAnimatorsInitialized = false
    /**
     * Keyed by animator, so putting a second listener for the same animator replaces the first.
     */
    private val mUpdateListeners = HashMap<ValueAnimator, ValueAnimator.AnimatorUpdateListener>()

    //画布属性和形变属性
    private val mDefaultBounds = Rect()
    /**
     * Starts as the empty default rectangle, so drawWidth and drawHeight are 0 until bounds are
     * set.
     */
    private var mDrawBounds = mDefaultBounds

    init {
        mPaint.color = Color.WHITE
        mPaint.style = Paint.Style.FILL
        mPaint.isAntiAlias = true
    }

    override fun onBoundsChange(bounds: Rect) {
        super.onBoundsChange(bounds)
        setDrawBounds(bounds)
    }

    //##动画管理
    /**
     * 开启animation
     */
    override fun start() {
        if (mAnimators == null) {
            initAnimators()
            if (mAnimators == null) {
                return
            }
        }
        // Checks only the first animator's isStarted, so animators that are already running are
        // not started twice.
        if (isAnimatorStarted()) {
            return
        }
        startAnimators()
        invalidateSelf()
    }

    /**
     * 停止animation
     */
    override fun stop() {
        stopAnimators()
    }

    /**
     * 设置动画监听器
     */
    fun putUpdateListener(animator: ValueAnimator, updateListener: ValueAnimator.AnimatorUpdateListener) {
        mUpdateListeners[animator] = updateListener
    }

    /**
     * 开始动画
     */
    private fun startAnimators() {
        // Listeners are added again on every start because stopAnimators strips them with
        // removeAllUpdateListeners.
        mAnimators?.forEach {
            val updateListener = mUpdateListeners[it]
            if (updateListener != null) {
                it.addUpdateListener(updateListener)
            }
            it.start()
        }
    }

    /**
     * 停止动画
     */
    private fun stopAnimators() {

        if (mAnimators != null) {
            mAnimators?.forEach {
                // Animators that have not started are left untouched; started ones lose all update
                // listeners and jump to their end values through end().
                if (it != null && it.isStarted) {
                    it.removeAllUpdateListeners()
                    it.end()
                }
            }
        }
    }

    /**
     * 初始化animation
     */
    private fun initAnimators() {
        if (!mAnimatorsInitialized) {
            mAnimators = createAnimators()
            mAnimatorsInitialized = true
        }
    }

    /**
     * 分别调用每个drawable的动画设置方法
     */
    abstract fun createAnimators(): ArrayList<ValueAnimator>

    private fun isAnimatorStarted(): Boolean {
        mAnimators?.forEach {
            // Returns on the first element, so the result reflects only the first animator; an
            // empty list gives false.
            return it.isStarted
        }
        return false
    }

    //##绘制属性管理
    val drawWidth: Int
        get() = mDrawBounds.width()
    val drawHeight: Int
        get() = mDrawBounds.height()

    fun setColor(color: Int) {
        // Takes effect on the next draw; this method does not invalidate by itself.
        mPaint.color = color
    }

    /**
     * 调整画布的大小
     */
    fun setBoundsRect(left: Int, top: Int, right: Int, bottom: Int) {
        // A new Rect is made, so later changes to the caller's rectangle do not move the drawing
        // area; for example (10, 20, 110, 70) gives drawWidth 100 and drawHeight 50.
        mDrawBounds = Rect(left, top, right, bottom)
    }

    fun setDrawBounds(drawBounds: Rect) {
        setBoundsRect(drawBounds.left, drawBounds.top, drawBounds.right, drawBounds.bottom)
    }

    //##绘制过程
    /**
     * 静态设置drawable 视图内容
     */
    abstract fun onDraw(canvas: Canvas, paint: Paint)


    fun redraw() {
        invalidateSelf()
    }

    override fun draw(canvas: Canvas) {
        onDraw(canvas, mPaint)
    }

    //##参数

    override fun setAlpha(alpha: Int) {
        mAlpha = alpha
    }

    override fun setColorFilter(cf: ColorFilter?) {

    }

    override fun getOpacity(): Int {
        return PixelFormat.TRANSLUCENT
    }

    override fun getAlpha(): Int {
        return mAlpha
    }

    override fun isRunning(): Boolean {
        mAnimators?.forEach {
            // As in isAnimatorStarted, only the first animator decides the result, and an empty
            // list gives false.
            return it.isRunning
        }
        return false
    }
}
