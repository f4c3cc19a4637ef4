/*
 * A RelativeLayout that lets its topmost child be dragged with a ViewDragHelper, keeps it inside
 * bounds taken from that child's original margins, and snaps it to the left or right edge when
 * released. After inflation the bounds are recorded and the child is moved to the bottom-right
 * corner. A down event is handed to the helper only when it lands on the child. Each move is
 * written back as margins so layout passes keep the position, and computeScroll drives the snap
 * animation.
 */
package com.solrodor.knight.widget

import android.content.Context
import android.support.v4.widget.ViewDragHelper
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.RelativeLayout
import com.solrodor.knight.util.TouchHitTester
import com.solrodor.push.core.util.PushLogger

class SFDragLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr) {

    /**
     * Set to the last child in onFinishInflate; onMeasure reads it too, so inflation must have run
     * before the first measure.
     */
    private lateinit var dragHelper: ViewDragHelper
    private lateinit var dragView: View

    private val dragCallback = object : ViewDragHelper.Callback() {
        override fun onViewPositionChanged(
            changedView: View,
            left: Int,
            top: Int,
            dx: Int,
            dy: Int
        ) {
            PushLogger.error("left -> $left top -> $top")
            // Storing the position as margins, with alignment rules cleared, keeps it when the
            // parent lays out again instead of resetting it.
            val layoutParams = changedView.layoutParams as LayoutParams
            layoutParams.leftMargin = left
            layoutParams.topMargin = top
            changedView.layoutParams = layoutParams
        }

        override fun clampViewPositionVertical(child: View, top: Int, dy: Int): Int {
            return when {
                top < topBound -> topBound
                // Example: height 1000, child 100, bottomMargin 20 gives a lowest top of 880.
                top > height - child.measuredHeight - bottomMargin -> height - child.measuredHeight - bottomMargin
                else -> top
            }
        }

        override fun tryCaptureView(child: View, pointerId: Int): Boolean {
            // The last child is the one drawn on top, so only it can be captured and only its
            // capture notifies the listener.
            if (getChildAt(childCount - 1) == child) {
                // 第一次开始拖拽的时候会回调这里,就是当View被拖动的时候
                // 通知外界 View 被拖动了
                dragListener?.invoke(DragEvent.Drag)
            }
            // 只有最上层的子 View 可以被拖动
            return getChildAt(childCount - 1) == child
        }

        override fun onViewReleased(releasedChild: View, xvel: Float, yvel: Float) {
            PushLogger.error("yvel -> $yvel ditance -> ${yvel * 200}")
            val finalLeft: Int
            // 判断当前位置 moveView在屏幕中位置
            if (releasedChild.left >= width / 2) {
                // 在右侧
                finalLeft = width - releasedChild.width - rightMargin
            } else {
                // 在左侧
                finalLeft = leftBound
            }
            // This only starts the settle; computeScroll keeps advancing it frame by frame.
            dragHelper.settleCapturedViewAt(finalLeft, releasedChild.top)
            // 通知外界 View 被释放了
            dragListener?.invoke(DragEvent.Release)
            invalidate()
        }

        override fun clampViewPositionHorizontal(child: View, left: Int, dx: Int): Int {
            return when {
                left < leftBound -> leftBound
                left > width - child.measuredWidth - rightMargin -> width - child.measuredWidth - rightMargin
                else -> left
            }
        }

        // A non-zero range lets the helper pass its touch-slop check and capture horizontal drags.
        override fun getViewHorizontalDragRange(child: View): Int {
            return measuredWidth - child.measuredWidth
        }

        override fun getViewVerticalDragRange(child: View): Int {
            return measuredHeight - child.measuredHeight
        }

    }

    /**
     * Copied from the drag view's original margins once the post in onFinishInflate runs; until
     * then they stay 0.
     */
    private var leftBound = 0
    private var topBound = 0
    private var rightMargin = 0
    private var bottomMargin = 0
    private var dragViewWidth = 0
    private var dragViewHeight = 0

    /**
     * Set on each down; onTouchEvent returns it, which decides whether this layout keeps getting
     * the rest of the gesture.
     */
    private var touchOnDragView = false

    init {
        // A sensitivity above 1 shrinks the touch slop, so drags start sooner.
        dragHelper = ViewDragHelper.create(this, 2.0f, dragCallback)
    }

    /**
     * 拖拽状态监听
     */
    private var dragListener: ((DragEvent) -> Unit)? = null

    enum class DragEvent {
        Drag, Release
    }

    override fun computeScroll() {
        // True while the snap animation still runs; invalidate schedules the next computeScroll.
        if (dragHelper.continueSettling(true)) {
            invalidate()
        }
    }


    override fun onFinishInflate() {
        super.onFinishInflate()
        if (childCount == 0) throw IllegalStateException("请添加 child view!")
        dragView = getChildAt(childCount - 1)

        // Posted so the child is already measured and the parent's width and height are known.
        dragView.post {
            with(dragView.layoutParams as LayoutParams) {
                leftBound = leftMargin
                topBound = topMargin
                this@SFDragLayout.rightMargin = rightMargin
                this@SFDragLayout.bottomMargin = bottomMargin
                dragViewWidth = dragView.measuredWidth
                dragViewHeight = dragView.measuredHeight

                // 为了初始化的时候,按钮移动到右边缘
                // 把所有默认的 left right top bottom 规则都清除
                addRule(ALIGN_PARENT_LEFT, 0)
                addRule(ALIGN_PARENT_TOP, 0)
                addRule(ALIGN_PARENT_RIGHT, 0)
                addRule(ALIGN_PARENT_BOTTOM, 0)
                // 父容器的宽度减去自己的 width 和 marginRight -> 左侧边界
                leftMargin = this@SFDragLayout.width - dragView.measuredWidth - this.rightMargin
                // 初始化垂直位置,放在最底部
                topMargin = this@SFDragLayout.height - dragView.measuredHeight - this.bottomMargin
                // The right and bottom margins are zeroed because the whole position now lives in
                // leftMargin and topMargin.
                this.rightMargin = 0
                this.bottomMargin = 0
                dragView.layoutParams = this
            }
        }

    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
                // 当touch的时候,判断该点是不是在 dragView上
                // 当不是的时候,不拦截事件,让事件传递下去
                touchOnDragView = false
                // Coordinates are relative to this layout, the same space as the child's bounds.
                touchOnDragView = TouchHitTester.hitTest(dragView, ev.x.toInt(), ev.y.toInt())
                if (!touchOnDragView) return false
            }
        }

        return dragHelper.shouldInterceptTouchEvent(ev)
    }


    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // 处理当父容易的宽高发生改变,手动校正子view的位置
        if (dragView.left + dragViewWidth + rightMargin <= width && dragView.top + dragViewHeight + bottomMargin <= height) {
            return
        }

        with(dragView.layoutParams as LayoutParams) {
            // 放回右下角
            leftMargin = this@SFDragLayout.width - dragView.measuredWidth - this@SFDragLayout.rightMargin
            topMargin = this@SFDragLayout.height - dragView.measuredHeight - this@SFDragLayout.bottomMargin
            this.rightMargin = 0
            this.bottomMargin = 0
            dragView.layoutParams = this
        }
    }

    fun setDragListener(listener: (SFDragLayout.DragEvent) -> Unit) {
        this.dragListener = listener
    }


    override fun onTouchEvent(event: MotionEvent): Boolean {
        // 把事件消费交给 DragHelper进行处理
        dragHelper.processTouchEvent(event)
        // Only a gesture that began on the drag view is consumed here; others pass on to other
        // views.
        return touchOnDragView
    }

}
