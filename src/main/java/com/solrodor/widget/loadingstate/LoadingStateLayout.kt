/*
 * Turns a LinearLayout into a tap-to-retry area. A tap while NORMAL switches to LOADING, hides
 * every other child, shows the LoadingIndicatorView that the layout builds and adds to itself, and
 * calls the listener's onRetry. Further taps are ignored until hideLoading() hides the indicator.
 * Then, 150 ms later for each other child, a ResetRunnable sets NORMAL and fades that child back
 * in. Size, color and indicator name come from the LoadingIndicatorView styleable and are passed
 * to the indicator during construction, and the public setOnClickListener refuses outside
 * listeners.
 */
package com.solrodor.widget.loadingstate

import android.animation.ObjectAnimator
import android.annotation.TargetApi
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import com.solrodor.widget.loadingstate.dots.ScaleDotsIndicator

class LoadingStateLayout : LinearLayout {

    enum class State { LOADING, NORMAL }

    /**
     * 该状态对加载等待界面的具体样式影响不大，更多的是为了屏蔽等待时间的重复点击，故先行固定界面未能精确到具体状态
     */
    private var mState: State = State.NORMAL

    /**
     * Monitor held for the whole check and update of mState in the click handler.
     */
    private val mLock = Any()

    /**
     * Listener for the [mOnStateClickListener] event.
     */
    interface OnStateClickListener {
        /**
         * Called when the layout was tapped.
         *
         * @param view The layout which was tapped.
         */
        fun onRetry(view: View)

        /**
         * A callback to be invoked when the user presses this
         * layout. The [OnStateClickListener.onRetry]
         * will only be called if `interceptClick` returns
         * true. The default behavior is to return true for all clicks.
         *
         * @param view The layout which was tapped.
         * @return the callback should return `true` if the
         * tap gesture should be intercepted, `false` otherwise.
         */
        fun interceptClick(view: View): Boolean {
            return true
        }
    }

    /**
     * An [OnStateClickListener] that keeps the default interceptClick (every tap is let through).
     */
    interface OnStateClickListenerDefaults : OnStateClickListener

    /**
     * 代码相关的设置
     */
    var mOnStateClickListener: OnStateClickListener? = null

    /**
     * The listener setter under the name the callers use (its JVM name differs from the property setter's).
     */
    @JvmName("setStateClickListener")
    fun setMOnStateClickListener(listener: OnStateClickListener?) {
        mOnStateClickListener = listener
    }

    /**
     * 加载中时的显示界面
     */
    var mLoadingIndicatorView: LoadingIndicatorView? = null


    /**
     * 加载部分的显示尺寸大小，其实就是对 LoadingIndicatorView 相应属性的转换
     */
    private var mMinWidth = 0
    /**
     * Like mMinWidth, these default to 0 when the attribute is absent and are only forwarded to
     * the indicator view.
     */
    private var mMaxWidth = 0
    private var mMinHeight = 0
    private var mMaxHeight = 0

    /**
     * Defaults to white when indicatorColor is not set.
     */
    private var mIndicatorColor = 0
    private var mIndicatorName: String? = null


    constructor(context: Context) : super(context) {
        initAttributes(context, null, 0, 0)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initAttributes(context, attrs, 0, 0)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initAttributes(context, attrs, defStyleAttr, 0)
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        initAttributes(context, attrs, defStyleAttr, defStyleRes)
    }

    /**
     * 通过 styleable 属性，为布局赋值
     */
    private fun initAttributes(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) {

        // Reads the LoadingIndicatorView styleable, so the same attribute names configure this
        // layout; the TypedArray is recycled right after reading.
        val a = context.obtainStyledAttributes(attrs, R.styleable.LoadingIndicatorView, defStyleAttr, defStyleRes)
        mMinWidth = a.getDimensionPixelSize(R.styleable.LoadingIndicatorView_minWidth, mMinWidth)
        mMaxWidth = a.getDimensionPixelSize(R.styleable.LoadingIndicatorView_maxWidth, mMaxWidth)
        mMinHeight = a.getDimensionPixelSize(R.styleable.LoadingIndicatorView_minHeight, mMinHeight)
        mMaxHeight = a.getDimensionPixelSize(R.styleable.LoadingIndicatorView_maxHeight, mMaxHeight)
        mIndicatorName = a.getString(R.styleable.LoadingIndicatorView_indicatorName)
        mIndicatorColor = a.getColor(R.styleable.LoadingIndicatorView_indicatorColor, Color.WHITE)
        a.recycle()

        // Goes through super because this class's own setOnClickListener throws.
        super.setOnClickListener { v ->
            synchronized(mLock) {
                /**
                 * 由该状态限制点击间隔时间，防止数据未返回点击相应效率过高
                 */
                if (mState == State.NORMAL) {
                    // Set before calling out, so a second tap that arrives during the listener
                    // sees LOADING and does nothing.
                    mState = State.LOADING
                    val listener = mOnStateClickListener
                    if (listener != null) {
                        if (listener.interceptClick(v)) {
                            showLoading()
                            mOnStateClickListener?.onRetry(v)
                        } else {
                            // A tap the listener declines, or any tap with no listener set, goes
                            // back to NORMAL so the next tap is handled again.
                            mState = State.NORMAL
                        }
                    } else {
                        mState = State.NORMAL
                    }
                }
            }
        }
        gravity = Gravity.CENTER
        // The indicator is created and added as a wrap-content child during construction, before
        // any children the layout receives later.
        if (mLoadingIndicatorView == null) {
            mLoadingIndicatorView = LoadingIndicatorView(context)
        }
        if (mLoadingIndicatorView?.parent == null) {
            val layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
            addView(mLoadingIndicatorView, layoutParams)
        }

        mLoadingIndicatorView?.setIndicatorColor(mIndicatorColor)
        mLoadingIndicatorView?.setMMinWidth(mMinWidth)
        mLoadingIndicatorView?.setMMinHeight(mMinHeight)
        mLoadingIndicatorView?.setMMaxHeight(mMaxHeight)
        mLoadingIndicatorView?.setMMaxWidth(mMaxWidth)


        // Picks the indicator by name; the ScaleDotsIndicator check below only works after this
        // call.
        mLoadingIndicatorView?.setIndicator(mIndicatorName)

        val indicator = mLoadingIndicatorView?.indicator
        if (indicator is ScaleDotsIndicator) {
            // 6 dp is converted with dpToPx; at density 2.0 this gives a spacing of 12 px.
            indicator.setSpacing(this.dpToPx(6f))
        }
        // Stays hidden until showLoading() calls show() on it.
        mLoadingIndicatorView?.visibility = View.GONE
    }

    override fun setOnClickListener(listener: OnClickListener?) {
        // An outside listener would replace the internal one that enforces the state gate, so the
        // call fails instead.
        throw IllegalStateException("请设置 mOnStateClickListener 该layout 禁用setOnClickListener()")
    }


    internal class ResetRunnable(private val view: View, private val layout: LoadingStateLayout) : Runnable {

        override fun run() {
            // Every posted runnable sets NORMAL; with no non-indicator children, hideLoading posts
            // none and the state stays LOADING.
            layout.mState = State.NORMAL
            layout.fadeIn(view)
        }
    }


    private fun fadeIn(view: View) {
        // The child was set to GONE by showLoading; it fades from alpha 0 to 1 over 300 ms, so it
        // is fully shown about 450 ms after hideLoading.
        val alpha = ObjectAnimator.ofFloat(view, "alpha", 0f, 1f).setDuration(300)
        alpha.addListener(ShowOnStartListener(view))
        alpha.start()
    }

    fun dpToPx(dp: Float): Float {
        // Multiplies by the screen density and returns a fractional pixel value with no rounding.
        val scale = context.resources.displayMetrics.density
        return dp * scale
    }


    /**
     * 点击开启重新加载显示界面的动画
     */
    fun showLoading() {
        // Also set here, so a direct call, and not only a tap, blocks taps until the reset.
        mState = State.LOADING

        // Children are matched by type, so every LoadingIndicatorView child is shown and all
        // others are set to GONE.
        for (child in (0 until childCount).map { getChildAt(it) }) {
            if (child is LoadingIndicatorView) {
                child.show()
            } else {
                child.visibility = View.GONE
            }
        }
    }

    /**
     * 重新加载结束，隐藏加载界面并延时恢复其他子视图的显示。
     */
    fun hideLoading() {

        for (child in (0 until childCount).map { getChildAt(it) }) {
            if (child is LoadingIndicatorView) {
                child.hide()
            } else {
                // Stops any running view animation on the child before the delayed fade-in is
                // posted on that child.
                child.clearAnimation()
                child.postDelayed(ResetRunnable(child, this), 150)
            }
        }
    }


}
