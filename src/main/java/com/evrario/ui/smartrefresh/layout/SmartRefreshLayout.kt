package com.evrario.ui.smartrefresh.layout

import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import com.evrario.ui.smartrefresh.layout.api.RefreshLayout
import com.evrario.ui.smartrefresh.layout.header.RotateLoadingHeader
import com.evrario.ui.smartrefresh.layout.listener.OnRefreshListener

/**
 * Pull-to-refresh container around one content child. Pulling the content down while it is
 * scrolled to its top drags the header in; letting go past the header's height starts a refresh
 * (the header stays, plays its loading animation and the listener is called) until
 * finishRefresh(). Letting go earlier slides the header back out. There is no load-more footer.
 */
class SmartRefreshLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ViewGroup(context, attrs), RefreshLayout {

    private var header: RotateLoadingHeader? = null
    private var refreshListener: OnRefreshListener? = null
    private var enableRefresh = true
    private var refreshing = false
    private var dragging = false
    private var offset = 0f
    private var lastY = 0f
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var animator: ValueAnimator? = null

    private val content: View?
        get() = (0 until childCount).map { getChildAt(it) }.firstOrNull { it !== header }

    override fun setEnableRefresh(enabled: Boolean) {
        enableRefresh = enabled
    }

    override fun setEnableLoadMore(enabled: Boolean) {
        // This layout has no footer, so loading more is never offered.
    }

    override fun setRefreshHeader(header: RotateLoadingHeader) {
        this.header?.let { removeView(it) }
        this.header = header
        addView(header, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    override fun setOnRefreshListener(listener: OnRefreshListener) {
        refreshListener = listener
    }

    override fun finishRefresh() {
        refreshing = false
        header?.stopLoading()
        if (!dragging) {
            animateTo(0f)
        }
    }

    override fun autoRefresh() {
        if (refreshing || !enableRefresh) return
        animateTo(headerHeight().toFloat())
        startRefresh()
    }

    private fun startRefresh() {
        refreshing = true
        header?.startLoading()
        refreshListener?.onRefresh(this)
    }

    private fun headerHeight() = header?.measuredHeight ?: 0

    private fun setOffset(value: Float) {
        offset = value
        content?.translationY = value
        header?.translationY = value
    }

    private fun animateTo(target: Float) {
        animator?.cancel()
        animator = ValueAnimator.ofFloat(offset, target).apply {
            duration = 250
            addUpdateListener { setOffset(it.animatedValue as Float) }
            start()
        }
    }

    /**
     * Starts a drag once the finger has moved down by more than the touch slop while the content
     * cannot scroll further up. A running refresh is not pulled again.
     */
    private fun checkStartDrag(ev: MotionEvent) {
        if (!dragging && enableRefresh && !refreshing && ev.y - lastY > touchSlop
            && content?.canScrollVertically(-1) != true) {
            dragging = true
            lastY = ev.y
            animator?.cancel()
        }
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                lastY = ev.y
                dragging = false
            }
            MotionEvent.ACTION_MOVE -> checkStartDrag(ev)
        }
        return dragging
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> lastY = event.y
            MotionEvent.ACTION_MOVE -> {
                checkStartDrag(event)
                if (dragging) {
                    // The content follows half the finger's travel and never goes above its top.
                    setOffset(Math.max(0f, offset + (event.y - lastY) / 2))
                    lastY = event.y
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (dragging) {
                dragging = false
                val height = headerHeight()
                if (height > 0 && offset >= height) {
                    animateTo(height.toFloat())
                    startRefresh()
                } else {
                    animateTo(0f)
                }
            }
        }
        return enableRefresh
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val widthSpec = MeasureSpec.makeMeasureSpec(measuredWidth - paddingLeft - paddingRight, MeasureSpec.EXACTLY)
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            val heightSpec = if (child === header) {
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
            } else {
                MeasureSpec.makeMeasureSpec(measuredHeight - paddingTop - paddingBottom, MeasureSpec.EXACTLY)
            }
            child.measure(widthSpec, heightSpec)
        }
    }

    /**
     * The content fills the padded area; the header sits just above it, outside the visible
     * bounds, and both move down together by the pull offset.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            val top = if (child === header) paddingTop - child.measuredHeight else paddingTop
            child.layout(paddingLeft, top, paddingLeft + child.measuredWidth, top + child.measuredHeight)
        }
    }
}
