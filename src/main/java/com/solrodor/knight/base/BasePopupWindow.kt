/*
 * Keeps a popup's height matched to the host activity's content view. showAtLocation registers the
 * popup as a global layout listener on android.R.id.content. From then on every layout pass, such
 * as the keyboard resizing the content, calls update with that view's measured height. dismiss and
 * fadeOutAndDismiss remove the listener again. The fade and slide helpers animate a target view,
 * and the preferences and firstLayout fields are shared with adjustForKeyboard. Every cast assumes
 * context is an Activity.
 */
package com.solrodor.knight.base

import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AccelerateInterpolator
import android.view.animation.AnimationUtils
import android.widget.PopupWindow
import com.solrodor.knight.R
import com.solrodor.knight.ext.addOnEndListener
import com.solrodor.push.core.util.PushLogger

open class BasePopupWindow(context: Context) : PopupWindow(), ViewTreeObserver.OnGlobalLayoutListener {
    // Subclasses override context and set it after this constructor, so the initializer below reads the parameter.
    open val context: Context = context
    /**
     * Default shared preferences read through the application context. adjustForKeyboard stores
     * the keyboard height here.
     */
    var preferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.applicationContext)
        private set
    /**
     * Cleared by adjustForKeyboard, so the keyboard-driven resize runs once unless forced.
     */
    var firstLayout = true

    protected fun fadeIn(targetView: View?) {
        targetView?.let {
            // Fades in from 0.3 alpha, not from 0, over 300 ms.
            ObjectAnimator.ofFloat(it, "alpha", 0.3f, 1f).apply {
                duration = 300
                interpolator = AccelerateDecelerateInterpolator()
                start()
            }
        }
    }

    protected fun slideIn(targetView: View?) {
        targetView?.let {
            val slideIn = AnimationUtils.loadAnimation(context, R.anim.bottom_translate_in).apply {
                isFillEnabled = true
                // fillAfter keeps the view at the animation's end position once it finishes.
                fillAfter = true
                interpolator = AccelerateDecelerateInterpolator()
            }
            it.startAnimation(slideIn)
        }
    }

    protected fun fadeOutAndDismiss(targetView: View?) {
        val decorView = (context as Activity).window.decorView
        // The listener is removed before the fade so that no height update runs while the popup
        // fades out.
        decorView.findViewById<View>(android.R.id.content).viewTreeObserver.removeGlobalOnLayoutListener(this)
        targetView?.let {
            ObjectAnimator.ofFloat(it, "alpha", 1f, 0.3f).apply {
                duration = 350
                interpolator = AccelerateInterpolator()
                addOnEndListener {
                    try {
                        // super.dismiss skips this class's dismiss override, because the listener
                        // is already removed. Exceptions thrown during dismissal are swallowed.
                        super.dismiss()
                    } catch (e: Exception) {
                    }
                }
                start()
            }
        }
    }

    protected fun slideOut(targetView: View?) {
        targetView?.let {
            // Unlike fadeOutAndDismiss, this only animates the view and leaves the popup shown.
            val slideOut = AnimationUtils.loadAnimation(context, R.anim.bottom_translate_out).apply {
                isFillEnabled = true
                fillAfter = true
                interpolator = AccelerateInterpolator()
            }
            it.startAnimation(slideOut)
        }
    }

    /**
     * Called on each layout pass of the content view. A width of -1 keeps the current width while
     * the height follows the content view.
     */
    override fun onGlobalLayout() {
        val decorView = (context as Activity).window.decorView
        if (decorView.layoutParams != null) {
            try {
                val contentView = (context as Activity).window.decorView.findViewById<View>(android.R.id.content)
                update(-1, contentView.measuredHeight)
            } catch (e: Exception) {
            }
        }
    }

    override fun showAtLocation(parent: View, gravity: Int, x: Int, y: Int) {
        super.showAtLocation(parent, gravity, x, y)
        // The popup is shown first. If the activity is already finishing, no listener is
        // registered.
        if ((context as Activity).isFinishing) {
            return
        }
        val contentView = (context as Activity).window.decorView.findViewById<View>(android.R.id.content)
        // Removing before adding keeps repeated showAtLocation calls from registering the listener
        // twice.
        contentView.viewTreeObserver.removeGlobalOnLayoutListener(this)
        contentView.viewTreeObserver.addOnGlobalLayoutListener(this)
        try {
            update(-1, contentView.measuredHeight)
        } catch (e: Exception) {
        }
        PushLogger.debug("popupWindow heigth -> $height")
    }

    override fun dismiss() {
        (context as Activity).window.decorView.findViewById<View>(android.R.id.content)
            .viewTreeObserver.removeGlobalOnLayoutListener(this)
        super.dismiss()
    }
}
