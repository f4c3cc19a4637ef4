/*
 * Lets other code watch the touch events that reach this layout's intercept step without changing
 * how interception works. The Boolean that the strategy returns is ignored.
 */
package com.solrodor.knight.order.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.LinearLayout

/**
 * LinearLayout that hands every intercepted touch event to an optional strategy.
 * */
class OrderCancelTouchLayout : LinearLayout {

    constructor(context: Context) : super(context) {}



    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {}



    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {}



    var mTouchInterceptStrategy: TouchInterceptStrategy? = null

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        if (ev != null && mTouchInterceptStrategy != null) {
            mTouchInterceptStrategy?.intercept(ev)
        }
        // Interception is always decided by the plain LinearLayout behaviour, whatever the
        // strategy returned.
        return super.onInterceptTouchEvent(ev)
    }



    interface TouchInterceptStrategy {

        fun intercept(event: MotionEvent): Boolean

    }
}
