/*
 * Makes the animated view visible as soon as its animation starts, so a fade from alpha 0 can
 * begin on a GONE view; the other callbacks do nothing.
 */
package com.solrodor.widget.loadingstate

import android.animation.Animator
import android.view.View

/**
 * 用来监听动画开始
 */
internal class ShowOnStartListener(private val view: View) : Animator.AnimatorListener {
    override fun onAnimationRepeat(animation: Animator?) {
        // ignore
    }

    override fun onAnimationEnd(animation: Animator?) {
        // ignore
    }

    override fun onAnimationCancel(animation: Animator?) {
        // ignore
    }

    override fun onAnimationStart(animation: Animator?) {
        view.visibility = View.VISIBLE
    }
}
