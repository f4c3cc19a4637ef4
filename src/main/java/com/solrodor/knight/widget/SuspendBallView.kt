/*
 * Shows a floating ball that, while visible, flips around its vertical axis every five seconds and
 * swaps which child views are shown halfway through each flip. setCount shows or hides the ball
 * and starts the flip loop in hideHandler. Each opening flip ends by toggling the bell image, the
 * count text and the state text, then runs the closing flip. showBall and dimBall fade the alpha
 * to full or to half, while stopAutoHide, hideBall and detaching from the window end the loop.
 */
package com.solrodor.knight.widget

import android.animation.ObjectAnimator
import android.content.Context
import android.os.Handler
import android.os.Message
import android.util.AttributeSet
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.solrodor.knight.R
import com.solrodor.knight.animation.Rotate3dAnimation

/**
 * 描述：悬浮按钮球控件
 */
class SuspendBallView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr) {

    // Z-axis depth passed to the 3D flip animations
    private var depth = 0f

    /**
     * Handler() with no looper binds to the thread that builds the view. Message 101 posts itself
     * again 5000 ms later only while the view is visible, so a hidden ball ends the loop.
     */
    private val hideHandler = object : Handler() {
        override fun dispatchMessage(msg: Message?) {
            super.dispatchMessage(msg)
            if (msg?.what == 101) {
                if (visibility == View.VISIBLE) {
                    startAnimation(openAnimation)
                    sendEmptyMessageDelayed(101, 5000)
                } else {
                    visibility = View.GONE
                }
            }
        }
    }

    /**
     * Turns the view from 0 to 90 degrees, ending edge-on, so the content swap in onAnimationEnd
     * is not seen. Because it is lazy, the pivot is taken from the measured size at first use and
     * stays fixed after that.
     */
    private val openAnimation by lazy {
        Rotate3dAnimation(
            0f, 90f,
            measuredWidth / 2.0f, measuredHeight / 2.0f,
            depth, false
        ).apply {
            duration = 200
            fillAfter = true
            interpolator = LinearInterpolator()
            setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationRepeat(animation: Animation?) {

                }

                // Toggles each child between VISIBLE and GONE. If the bell shows and both texts
                // are hidden, one flip swaps them and the next flip swaps them back.
                override fun onAnimationEnd(animation: Animation?) {
                    findViewById<ImageView>(R.id.bellImg).visibility =
                        if (findViewById<ImageView>(R.id.bellImg).visibility == View.VISIBLE) View.GONE else View.VISIBLE
                    findViewById<TextView>(R.id.numText).visibility =
                        if (findViewById<TextView>(R.id.numText).visibility == View.VISIBLE) View.GONE else View.VISIBLE
                    findViewById<TextView>(R.id.stateText).visibility =
                        if (findViewById<TextView>(R.id.stateText).visibility == View.VISIBLE) View.GONE else View.VISIBLE
                    startAnimation(closeAnimation)
                }

                override fun onAnimationStart(animation: Animation?) {

                }
            })
        }
    }

    /**
     * Starts at 270 so the view comes back from edge-on to face forward at 360, finishing the turn
     * that openAnimation began.
     */
    private val closeAnimation by lazy {
        Rotate3dAnimation(
            270f, 360f,
            measuredWidth / 2.0f, measuredHeight / 2.0f,
            depth, false
        ).apply {
            duration = 200
            fillAfter = true
            interpolator = LinearInterpolator()
        }
    }

    private val showAnimation by lazy {
        // With only one target value, the animator starts from the current alpha, so a dimmed ball
        // at 0.5 reaches 1 in 300 ms.
        ObjectAnimator.ofFloat(this, "alpha", 1f).apply {
            duration = 300
            interpolator = AccelerateInterpolator()
        }
    }

    private val hideAnimation by lazy {
        ObjectAnimator.ofFloat(this, "alpha", 0.5f).apply {
            duration = 300
            interpolator = AccelerateInterpolator()
        }
    }

    init {
        View.inflate(context, R.layout.suspend_ball_layout, this)
    }

    fun showBall() {
        if (showAnimation.isStarted.not()) {
            showAnimation.start()
        }
    }

    fun setCount(count: Int) {
        findViewById<TextView>(R.id.numText).text = count.toString()
        // A count of zero or below hides the ball. The next pending message then finds it not
        // visible and stops the loop.
        if (count > 0) {
            visibility = View.VISIBLE
            scheduleAutoHide()
        } else {
            visibility = View.GONE
        }
    }

    fun dimBall() {
        if (hideAnimation.isStarted.not()) {
            hideAnimation.start()
        }
    }

    fun scheduleAutoHide() {
        // Clearing first leaves a single pending message, so repeated calls restart the 5000 ms
        // wait instead of running loops side by side.
        hideHandler.removeCallbacksAndMessages(null)
        hideHandler.sendEmptyMessageDelayed(101, 5000)
    }

    fun hideBall() = stopAutoHide()

    fun stopAutoHide() {
        // Stops the flip in progress. The alpha fades are animators, so clearAnimation leaves them
        // running.
        clearAnimation()
        hideHandler.removeCallbacksAndMessages(null)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        hideHandler.removeCallbacksAndMessages(null)
    }
}
