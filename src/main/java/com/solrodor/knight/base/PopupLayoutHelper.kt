/*
 * Resizes a popup's root view so its content sits above the soft keyboard. adjustForKeyboard
 * estimates the keyboard as the screen height minus the visible window frame, saves that estimate
 * as "keyboard-height" in the popup's preferences, and resizes only on the first detection unless
 * forced. applyLayoutHeights sets the root height to baseHeight plus the keyboard height, capped
 * at the screen minus the navigation bar. It also sizes the optional bottomView to the space left
 * under the cap.
 */
package com.solrodor.knight.base

import android.app.Activity
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import com.solrodor.push.core.util.PushLogger
import com.solrodor.util.DisplayUtils as ScreenUtils

fun BasePopupWindow.adjustForKeyboard(
    rootView: View,
    baseHeight: Int,
    force: Boolean = false,
    bottomView: View? = null
): Int {
    val rect = Rect()
    (context as Activity).window.decorView.getWindowVisibleDisplayFrame(rect)
    // For example, a 1920 screen with a 1100-tall visible frame gives 820. That is above 1920 / 3
    // = 640, so the keyboard counts as shown.
    val height = ScreenUtils.getScreenHeight(context) - (rect.bottom - rect.top)
    // The keyboard counts as shown when it covers more than a third of the screen.
    val keyboard = height > ScreenUtils.getScreenHeight(context) / 3
    PushLogger.debug("keyboard --> $keyboard --> height --> $height")
    if (keyboard) {
        preferences.edit().putInt("keyboard-height", height).apply()
        if (firstLayout) {
            firstLayout = false
            applyLayoutHeights(rootView, baseHeight, height, bottomView)
        }
    }
    // A forced call resizes even with no keyboard detected, using whatever height was measured.
    // The height is returned in every case.
    if (force) {
        applyLayoutHeights(rootView, baseHeight, height, bottomView)
    }
    return height
}

private fun BasePopupWindow.applyLayoutHeights(
    rootView: View,
    baseHeight: Int,
    keyboardHeight: Int,
    bottomView: View?
) {
    val layoutParams = rootView.layoutParams
    val newHeight = baseHeight + keyboardHeight
    // With a 1920 screen, a 120 navigation bar, base 600 and keyboard 820, newHeight is 1420 and
    // 380 is left, so the root is 1420 and bottomView wraps its content. With base 1100, 120 is
    // missing, so the root is capped at 1800 and bottomView gets 1800 - 820 - its top.
    val remainingSpace = ScreenUtils.getScreenHeight(context) - ScreenUtils.getNavigationBarHeight(rootView.context) - newHeight

    layoutParams.height = if (remainingSpace <= 0) {
        ScreenUtils.getScreenHeight(context) - ScreenUtils.getNavigationBarHeight(rootView.context)
    } else {
        newHeight
    }
    rootView.layoutParams = layoutParams

    bottomView?.let {
        val bottomParams = it.layoutParams
        bottomParams.height = if (remainingSpace > 0) {
            ViewGroup.LayoutParams.WRAP_CONTENT
        } else {
            layoutParams.height - keyboardHeight - it.top
        }
        it.layoutParams = bottomParams
    }
}

/**
 * Entry the popups call: resizes rootView above the keyboard (see adjustForKeyboard).
 */
object PopupLayoutHelper {
    /**
     * refreshMeasure is passed through as force.
     */
    fun layout(popup: BasePopupWindow, rootView: View, baseHeight: Int, refreshMeasure: Boolean = false, bottomView: View? = null) =
        popup.adjustForKeyboard(rootView, baseHeight, refreshMeasure, bottomView)

    fun adjustLayout(popup: BasePopupWindow, rootView: View, baseHeight: Int, refreshMeasure: Boolean = false, bottomView: View? = null) =
        layout(popup, rootView, baseHeight, refreshMeasure, bottomView)
}
