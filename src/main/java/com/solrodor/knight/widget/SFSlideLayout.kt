/*
 * Lays out one inflated content view and one slide view, then appends a blank view as the last
 * child, which acts as a handle the user drags sideways through a ViewDragHelper. While the handle
 * moves, its left margin is kept in step, and the slide view either widens (when a slide margin is
 * set) or shifts by the same offset. A progress fraction is passed to the progress listener as it
 * moves. On release the handle settles fully right and the completion listener fires if progress
 * reached the threshold; otherwise it settles back to zero. Settling runs through invalidate, then
 * computeScroll calling continueSettling each frame.
 */
package com.solrodor.knight.widget

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.support.constraint.ConstraintLayout
import android.support.v4.view.ViewCompat
import android.support.v4.widget.ViewDragHelper
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import com.solrodor.knight.R
import com.solrodor.knight.ResourceIds
import com.solrodor.knight.util.TouchHitTester
import com.solrodor.util.DensityUtils

class SFSlideLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ConstraintLayout(context, attrs, defStyleAttr) {
    private lateinit var slideView: View
    private lateinit var contentView: View
    private lateinit var dragHelper: ViewDragHelper
    /**
     * Recomputed on each ACTION_DOWN: true when the touch lies inside the slide view but outside
     * the handle, which makes onTouchEvent return false.
     */
    private var touchIntercepted = false
    private var slideEnabled = true
    private var mSlideProgress: (Float) -> Unit = {}
    private var mSlideComplete: () -> Unit = {}
    private var mSlideThreshold = 0.6f
    private var mFullWidth = false
    /**
     * Pixel width the slide view keeps at rest; above zero, dragging widens the slide view instead
     * of moving it, and progress is measured over measuredWidth minus this value.
     */
    private var mSlideMargin = 0

    private val dragCallback = object : ViewDragHelper.Callback() {
        override fun clampViewPositionHorizontal(child: View, left: Int, dx: Int): Int {
            // Only the handle moves; the slide view is pinned by returning its own left. Example:
            // width 1000, proposed left -30 gives 0 and 1200 gives 1000.
            if (child != slideView) {
                return if (left >= width) {
                    width
                } else if (left <= 0) {
                    0
                } else {
                    left
                }
            } else
                return child.left
        }

        override fun clampViewPositionVertical(child: View, top: Int, dy: Int): Int {
            return child.top
        }

        override fun tryCaptureView(child: View, pointerId: Int): Boolean {
            // The last child is the blank handle appended in onFinishInflate; when disabled
            // nothing new is captured, but a drag already captured continues.
            return (getChildAt(childCount - 1) == child || slideView == child) && slideEnabled
        }

        override fun getViewHorizontalDragRange(child: View): Int {
            // A positive range lets ViewDragHelper intercept drags that begin on clickable
            // children; width 1080 with a 540-wide handle gives 540.
            return measuredWidth - child.measuredWidth
        }

        override fun getViewVerticalDragRange(child: View): Int {
            return measuredHeight - child.measuredHeight
        }

        override fun onViewPositionChanged(changedView: View, left: Int, top: Int, dx: Int, dy: Int) {
            super.onViewPositionChanged(changedView, left, top, dx, dy)
            if (changedView != slideView) {
                // Once the handle really moves sideways the parent is told not to steal the
                // gesture; onViewReleased allows it again.
                if (dx != 0)
                    parent.requestDisallowInterceptTouchEvent(true)
                val lp = changedView.layoutParams as ConstraintLayout.LayoutParams
                // The handle is constrained to this layout's left edge, so storing the offset as
                // its left margin keeps the position through the relayout that setting
                // layoutParams requests.
                lp.leftMargin = left
                changedView.layoutParams = lp
                if (mSlideMargin > 0) {
                    val clp = slideView.layoutParams as ConstraintLayout.LayoutParams
                    // The slide view grows by the same delta, bounded by the slide margin below
                    // and the width plus 28dp above; e.g. margin 200, width 195 after a backward
                    // drag becomes 200.
                    clp.width += dx
                    if (clp.width < mSlideMargin) {
                        clp.width = mSlideMargin
                    } else if (clp.width > measuredWidth + DensityUtils.dpToPx(context, 28f)) {
                        clp.width = measuredWidth + DensityUtils.dpToPx(context, 28f)
                    }
                    slideView.layoutParams = clp
                } else {
                    val lp = slideView.layoutParams as ConstraintLayout.LayoutParams
                    lp.leftMargin = left
                    slideView.layoutParams = lp
                }
                // Example: width 1000, margin 200, handle left 400 gives 400/800 = 0.5, and 0.4
                // without a margin; with a margin the value can exceed 1 because the handle may
                // reach the full width.
                var progress = if (mSlideMargin > 0)
                    changedView.left.toFloat() / (measuredWidth - mSlideMargin)
                else
                    changedView.left.toFloat() / measuredWidth
                mSlideProgress(progress)
            }
        }

        override fun onViewReleased(releasedChild: View, xvel: Float, yvel: Float) {
            super.onViewReleased(releasedChild, xvel, yvel)

            if (slideView != releasedChild) {
                parent.requestDisallowInterceptTouchEvent(false)
                // Same progress formula as above; with the default threshold 0.6, width 1000 and
                // no margin, left 650 completes and left 550 springs back.
                if ((if (mSlideMargin > 0)
                                releasedChild.left.toFloat() / (measuredWidth - mSlideMargin)
                            else
                                releasedChild.left.toFloat() / measuredWidth) >= mSlideThreshold) {
                    // The listener runs before settling begins, so the handle is still at its
                    // release position.
                    mSlideComplete()
                    //移动到右边
                    dragHelper.settleCapturedViewAt(measuredWidth, releasedChild.top)
                } else {
                    dragHelper.settleCapturedViewAt(0, releasedChild.top)
                }
                invalidate()
            }
        }
    }

    init {
        // DRAG_LIMIT is the sensitivity; higher values shrink the touch slop a drag has to exceed.
        dragHelper = ViewDragHelper.create(this, DRAG_LIMIT, dragCallback)

        if (id == View.NO_ID) {
            // An id is needed because the handle added in onFinishInflate is constrained to this
            // layout's id.
            id = R.id._slide_layout
        }

        //读取自定义属性，没有则采用默认值
        if (attrs != null) {
            val ta = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.SFSlideLayout, defStyleAttr, 0)
            with(ta) {
                // Styleable indices: 0 slide margin, 1 full width, 2 threshold; defaults match the
                // field initialisers.
                mFullWidth = getBoolean(1, false)
                mSlideThreshold = getFloat(2, 0.6f)
                mSlideMargin = getDimensionPixelSize(0, 0)
                ta.recycle()
            }
        }
    }

    fun setOnSlideComplete(listener: () -> Unit) {
        mSlideComplete = listener
    }

    fun setOnChildClickListener(listener: (View) -> Unit) {
        // The handle and the slide view forward clicks to one listener; slideView is lateinit, so
        // this must follow inflation.
        getChildAt(childCount - 1).setOnClickListener { view -> listener(view) }
        slideView.setOnClickListener { view -> listener(view) }
    }

    /**
     * Nudges the handle 30dp right and back over 300ms while widening the slide view in step; does
     * nothing without a slide margin.
     */
    fun playHintAnimation() {
        if (mSlideMargin > 0) {
            getChildAt(childCount - 1).clearAnimation()
            val f = DensityUtils.dpToPx(context, 30f).toFloat()
            val animator = ObjectAnimator.ofFloat(getChildAt(childCount - 1), "left", 0f, f, 0f)
            animator.run {
                duration = 300
                interpolator = AccelerateDecelerateInterpolator()
                addUpdateListener {
                    val value = (it as ValueAnimator).animatedValue as Float
                    val clp = slideView.layoutParams as ConstraintLayout.LayoutParams
                    if (mSlideMargin > 0) {
                        // Follows the animated offset, e.g. margin 200 and value 15.5 give width
                        // 215.
                        clp.width = (mSlideMargin + value).toInt()
                        slideView.layoutParams = clp
                    }
                }
            }
            animator.start()
        }
    }

    fun setOnSlideProgress(listener: (Float) -> Unit) {
        mSlideProgress = listener
    }

    fun resetContentPosition() {
        with(getChildAt(childCount - 1)) {
            // Returns the handle to the left edge smoothly; invalidate starts the computeScroll
            // loop that drives it.
            dragHelper.smoothSlideViewTo(this, 0, top)
        }
        invalidate()
    }

    override fun computeScroll() {
        // Advances any settle or smooth slide and schedules another frame until it ends.
        if (dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this)
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        //必须是两个child view
        if (childCount != 2) {
            throw IllegalStateException("有且只有两个child view!")
        }
        contentView = getChildAt(0)
        slideView = getChildAt(1)
        // This blank view becomes the last child and serves as the handle; its 0x0 size is
        // replaced in onMeasure.
        var view = View(context)
        val lp = ConstraintLayout.LayoutParams(0, 0)
        lp.leftToLeft = this.id
        addView(view, lp)
        // Posted so measuredWidth is known; in full-width mode the slide view spans the layout
        // minus one pixel.
        post {
            if (mFullWidth) {
                val lp = slideView.layoutParams
                lp.width = measuredWidth - 1
                slideView.layoutParams = lp
            }
        }
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (ev.action == MotionEvent.ACTION_DOWN) {
            touchIntercepted = !TouchHitTester.hitTest(getChildAt(childCount - 1), ev.x.toInt(), ev.y.toInt()) && TouchHitTester.hitTest(slideView, ev.x.toInt(), ev.y.toInt())
        }
        return dragHelper.shouldInterceptTouchEvent(ev)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        //宽或高为0时，按自身尺寸设定滑动View的宽度和高度
        with(getChildAt(childCount - 1).layoutParams as ConstraintLayout.LayoutParams) {
            // The handle starts at 0x0, so the first measure sizes it to full height and half
            // width (1080 gives 540), or width minus one in full-width mode; later passes skip
            // this.
            if (width == 0 || height == 0) {
                height = measuredHeight
                width = if (mFullWidth) (measuredWidth - 1) else (measuredWidth / 2)
                getChildAt(childCount - 1).layoutParams = this
            }
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        dragHelper.processTouchEvent(event)
        // Returning false when the down hit only the slide view leaves the gesture unconsumed, so
        // its later events are not delivered here.
        return !touchIntercepted
    }

    /**
     * 设置是否可以滑动
     */
    fun setEnbleSlide(isSlide: Boolean) {
        // Read only in tryCaptureView, so it affects the next capture.
        slideEnabled = isSlide
    }

    companion object {
        const val DRAG_LIMIT = 2f
    }

}
