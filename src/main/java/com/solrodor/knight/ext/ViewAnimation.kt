/*
 * Provides lambda-based Animator listeners and two paired horizontal slide transitions.
 * addAnimatorListener wraps the optional callbacks in one listener, attaches it, and returns it,
 * so a caller can pass it to removeListener. The onStart and onEnd shortcuts build on it. Each
 * slide function moves two views one screen width in opposite directions over 300 ms. It makes the
 * incoming view visible when its animation starts and sets the outgoing view to GONE when its
 * animation ends.
 */
package com.solrodor.knight.ext

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.view.View
import com.solrodor.knight.SFKnightApplication
import com.solrodor.util.DisplayUtils

fun Animator.addAnimatorListener(
    onEnd: ((animator: Animator) -> Unit)? = null,
    onStart: ((Animator) -> Unit)? = null,
    onCancel: ((Animator) -> Unit)? = null,
    onRepeat: ((Animator) -> Unit)? = null
): Animator.AnimatorListener {
    val listener = object : Animator.AnimatorListener {
        override fun onAnimationRepeat(animation: Animator) {
            onRepeat?.invoke(animation)
        }

        override fun onAnimationEnd(animator: Animator) {
            onEnd?.invoke(animator)
        }

        override fun onAnimationCancel(animation: Animator) {
            onCancel?.invoke(animation)
        }

        override fun onAnimationStart(animation: Animator) {
            onStart?.invoke(animation)
        }

    }
    // Each call adds another listener rather than replacing existing ones.
    this.addListener(listener)
    return listener
}

fun Animator.addOnEndListener(action: ((Animator) -> Unit)): Animator.AnimatorListener {
    return this.addAnimatorListener(onEnd = action)
}

fun Animator.addOnStartListener(action: ((Animator) -> Unit)): Animator.AnimatorListener {
    return this.addAnimatorListener(onStart = action)
}

fun slideInLeftOutRight(leftView: View, rightView: View) {
    val animatorSet = AnimatorSet()
    // clearAnimation stops only view Animations; any ObjectAnimator already running on these views
    // is not cancelled here.
    leftView.clearAnimation()
    rightView.clearAnimation()
    // On a 1080 px wide screen, the left view moves from -1080 to 0 while the right view moves
    // from 0 to 1080.
    val leftAnim = ObjectAnimator.ofFloat(leftView, "translationX", -DisplayUtils.getScreenWidth(
        SFKnightApplication.context()).toFloat(), 0f)
    val rightAnim = ObjectAnimator.ofFloat(rightView, "translationX", 0f, DisplayUtils.getScreenWidth(
        SFKnightApplication.context()).toFloat())
    // The incoming view is shown before it moves, and the outgoing view gives up its layout space
    // only after it has left.
    leftAnim.addOnStartListener { leftView.visibility = View.VISIBLE }
    rightAnim.addOnEndListener { rightView.visibility = View.GONE }
    // Setting the duration on the set applies it to both children, so the two slides run together
    // for 300 ms.
    animatorSet.duration = 300
    animatorSet.playTogether(leftAnim, rightAnim)
    animatorSet.start()
}

fun slideOutLeftInRight(leftView: View, rightView: View) {
    val animatorSet = AnimatorSet()
    leftView.clearAnimation()
    rightView.clearAnimation()
    // This mirrors slideInLeftOutRight: the left view exits to minus the screen width while the
    // right view enters from plus the screen width to 0.
    val leftAnim = ObjectAnimator.ofFloat(leftView, "translationX", 0f, -DisplayUtils.getScreenWidth(
        SFKnightApplication.context()).toFloat())
    val rightAnim = ObjectAnimator.ofFloat(rightView, "translationX", DisplayUtils.getScreenWidth(
        SFKnightApplication.context()).toFloat(), 0f)
    // The outgoing left view becomes GONE only after its slide ends, and the right view becomes
    // visible as its slide starts.
    leftAnim.addOnEndListener { leftView.visibility = View.GONE }
    rightAnim.addOnStartListener { rightView.visibility = View.VISIBLE }
    animatorSet.duration = 300//设置动画的时间
    animatorSet.playTogether(leftAnim, rightAnim)
    animatorSet.start()
}
