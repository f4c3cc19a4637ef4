/*
 * Touch helpers for views. One widens a view's tappable area by installing a TouchDelegate on its
 * parent. The other tests whether a point falls within a view's on-screen rectangle.
 * expandTouchArea defers its work with parent.post so that the view has been laid out and
 * getHitRect returns real bounds.
 */
package com.solrodor.knight.util

import android.graphics.Rect
import android.view.TouchDelegate
import android.view.View
import android.view.ViewGroup

/**
 * 触摸处理工具类
 */
object TouchHitTester {
    /**
     * 扩大点击区域
     * @param view 需要扩大点击区域的view
     * @param expandTouchZoneLeft view的左侧扩大尺寸
     * @param expandTouchZoneTop view的顶部扩大尺寸
     * @param expandTouchZoneRight view的右侧扩大尺寸
     * @param expandTouchZoneBottom view的底部扩大尺寸
     */
    fun expandTouchArea(view: View, expandTouchZoneLeft: Int, expandTouchZoneTop: Int, expandTouchZoneRight: Int, expandTouchZoneBottom: Int) {
        // Throws if the view has no parent or its parent is not a View, as happens for a window's
        // root view.
        val parent = view.parent as View
        // The argument order changes here: the runnable takes top, bottom, left, right.
        parent.post(TouchAreaExpander(view, expandTouchZoneTop, expandTouchZoneBottom, expandTouchZoneLeft, expandTouchZoneRight))
    }

    internal class TouchAreaExpander(private val view: View, private val top: Int, private val bottom: Int, private val left: Int, private val right: Int) : Runnable {
        override fun run() {
            var bounds = Rect()
            view.isEnabled = true
            // The hit rect is in parent coordinates, and each side is pushed outward. For example,
            // a vertical span of 100..140 with top 10 and bottom 20 becomes 90..160.
            view.getHitRect(bounds)
            bounds.top -= top
            bounds.bottom += bottom
            bounds.left -= left
            bounds.right += right
            val touchDelegate = TouchDelegate(bounds, view)
            // A parent holds a single TouchDelegate, so calling this for a second child of the
            // same parent replaces the first expansion.
            if (view.parent is View) {
                (view.parent as View).touchDelegate = touchDelegate
            }

        }
    }

    /**
     * 判断点是否在view上
     * @param y 相对父view的y坐标
     */
    fun isPointInsideView(view: View, x: Int, y: Int): Boolean {
        var flag: Boolean
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        val l = location[0]
        val r = l + view.measuredWidth
        val t = location[1]
        val b = t + view.measuredHeight
        // y is shifted by the parent's screen top so it can be compared with the view's screen
        // edges, while x is compared as given. Example: with the parent at screen y 200 and y 50,
        // viewY is 250, which lies inside a view spanning 230..290.
        val viewY = y + (view.parent as ViewGroup).run {
            getLocationOnScreen(location)
            location[1]
        }
        // The edge comparisons are inclusive on all four sides, and they use the measured size, so
        // a view not yet measured matches only its corner point.
        if (t > viewY ||
                b < viewY) {// 垂直方向判断
            flag = false
        } else { // 水平方向判断
            if (l > x || r < x) {
                flag = false
            } else {
                flag = true
            }
        }
        return flag
    }

    /**
     * hitTest and isInside are [isPointInsideView] under the names other callers use.
     */
    fun hitTest(view: View, x: Int, y: Int): Boolean = isPointInsideView(view, x, y)

    fun isInside(view: View, x: Int, y: Int): Boolean = isPointInsideView(view, x, y)
}
