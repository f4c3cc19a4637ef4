/*
 * A ConstraintLayout that decides, for each gesture, whether its parent may intercept touches. On
 * down it blocks the parent. On each move it keeps the parent blocked only while horizontal travel
 * from the down point is larger than vertical travel.
 */
package com.solrodor.knight.home

import android.content.Context
import android.support.constraint.ConstraintLayout
import android.util.AttributeSet
import android.view.MotionEvent

class HomeMenuConstraintLayout @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
        ConstraintLayout(context, attrs, defStyleAttr) {

    private var downX = 0f
    private var downY = 0f

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
                parent.requestDisallowInterceptTouchEvent(true)
                downX = ev.x
                downY = ev.y
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = ev.x - downX
                val dy = ev.y - downY
                // Example: a down at (0,0) then a move to (30,10) keeps the parent blocked. A move
                // to (5,40) releases it so the parent can take the vertical drag.
                val b = Math.abs(dx) > Math.abs(dy)
                parent.requestDisallowInterceptTouchEvent(b)
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        return try {
            super.onInterceptTouchEvent(ev)
        } catch (e: IllegalArgumentException) {
            false
        }
    }
}
