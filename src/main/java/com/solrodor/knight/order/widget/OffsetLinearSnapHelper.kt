/*
 * Makes a horizontal list settle with a chosen item's left edge at a fixed pixel offset, and turns
 * a fling into a jump of whole items. The SnapHelper base class calls findTargetSnapPosition on a
 * fling and findSnapView plus calculateDistanceToFinalSnap when scrolling goes idle. All three
 * start from the first visible item, found by findStartView. A fling's length divided by the
 * average item width gives the number of items to move. Lists that do not scroll horizontally
 * never snap, because findSnapView returns null for them.
 */
package com.solrodor.knight.order.widget

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.OrientationHelper
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.RecyclerView.LayoutManager
import android.support.v7.widget.RecyclerView.SmoothScroller.ScrollVectorProvider
import android.support.v7.widget.SnapHelper
import android.view.View

class OffsetLinearSnapHelper(private val distance: Int): SnapHelper() {
    /**
     * Fallback width per item when no width can be measured. Dividing by 1 makes the jump equal to
     * the raw fling distance in pixels, which findTargetSnapPosition then clamps to the adapter
     * range.
     */
    private val baseDistance = 1.0f
    /**
     * Created on first use from the layout manager passed at that time, then reused for all later
     * calls.
     */
    private var orientationHelper: OrientationHelper? = null

    /**
     * Returns how many items a fling should move: the base class's estimated fling distance
     * divided by the average item width.
     */
    private fun calculateScrollDistance(
        layoutManager: LayoutManager, helper: OrientationHelper, velocityX: Int, velocityY: Int): Int {
        val outDist = calculateScrollDistance(velocityX, velocityY)
        //每一个view的距离
        val distanceBefore = computeDistancePerChild(layoutManager, helper)
        val finalDistance: Int
        if (distanceBefore <= 0) {
            return 0
        }
        //滑动的总距离
        val distance = if (Math.abs(outDist[0]) > Math.abs(outDist[1])) outDist[0] else outDist[1]
        var disBe = distance / distanceBefore
        // Floor for positive and ceil for negative both round toward zero, so a partly covered
        // item never counts. For example, 1250 px over 400 px items gives 3.125 and becomes 3, and
        // -1250 gives -3.
        finalDistance = (if (distance > 0) Math.floor((disBe).toDouble())
        else Math.ceil((disBe).toDouble())).toInt()
        return finalDistance
    }

    /**
     * Gives the pixels to scroll so the view's raw left edge ends at `distance`. For example, left
     * 250 with distance 30 scrolls 220 px forward, and left 10 scrolls back 20 px.
     */
    private fun getOffsetForView(layoutManager: LayoutManager, targetView: View,
                                 helper: OrientationHelper): Int {
        return targetView.left-distance
    }

    /**
     * Returns null when the layout is not a LinearLayoutManager, when nothing is visible, or when
     * the last item is fully shown, so no snap happens at the end of the list.
     */
    private fun findStartView(layoutManager: LayoutManager, helper: OrientationHelper): View? {
        if (layoutManager is LinearLayoutManager) {
            val firstVisibleChildPosition = layoutManager.findFirstVisibleItemPosition()
            if (firstVisibleChildPosition == RecyclerView.NO_POSITION) {
                return null
            }
            val lastCompletelyVisibleItemPosition = layoutManager.findLastCompletelyVisibleItemPosition()
            // When it equals itemCount - 1, no start view is reported, so the fling in findTargetSnapPosition() returns
            // NO_POSITION.
            if (lastCompletelyVisibleItemPosition == layoutManager.itemCount - 1) {
                return null
            }
            val child = layoutManager.findViewByPosition(firstVisibleChildPosition)
            return child
        }
        return null
    }

    /**
     * Finds the lowest and highest adapter positions among attached children, because child index
     * order may differ from adapter order. It divides their combined decorated span by the count
     * of positions covered. For example, positions 4 to 7 spanning 0 to 1600 give 400 per item.
     */
    private fun computeDistancePerChild(layoutManager: LayoutManager,
                                        helper: OrientationHelper): Float {
        var minPosView: View? = null
        var maxPosView: View? = null
        var minPos = Int.MAX_VALUE
        var maxPos = Int.MIN_VALUE
        val childCount = layoutManager.childCount
        if (childCount == 0) {
            return baseDistance
        }
        for (i in 0 until childCount) {
            val child = layoutManager.getChildAt(i)
            val pos = layoutManager.getPosition(child)
            // Children without an adapter position are skipped so they do not distort the span.
            if (pos == RecyclerView.NO_POSITION) {
                continue
            }
            if (pos < minPos) {
                minPos = pos

                minPosView = child
            }
            if (pos > maxPos) {
                maxPos = pos
                maxPosView = child
            }
        }
        // Every child was skipped, so no span can be measured.
        if (minPosView == null || maxPosView == null) {
            return baseDistance
        }
        val start = Math.min(helper.getDecoratedStart(minPosView), helper.getDecoratedStart(maxPosView))
        val end = Math.max(helper.getDecoratedEnd(minPosView), helper.getDecoratedEnd(maxPosView))
        val distance = end - start
        return if (distance == 0) {
            baseDistance
        } else (1f * distance / (maxPos - minPos + 1))
    }

    /**
     * Always horizontal, matching the horizontal-only checks in findSnapView and
     * calculateDistanceToFinalSnap.
     */
    private fun getOrientationHelper(layoutManager: LayoutManager): OrientationHelper {
        if (orientationHelper == null) {
            orientationHelper = OrientationHelper.createHorizontalHelper(layoutManager)
        }
        return orientationHelper!!
    }

    /**
     * Returns the adapter position to fling to, or NO_POSITION. Only velocityX is used, so without
     * canScrollHorizontally() the jump is 0 and NO_POSITION results.
     */
    override fun findTargetSnapPosition(layoutManager: LayoutManager?, velocityX: Int, velocityY: Int): Int {
        val itemCount: Int
        // Only a ScrollVectorProvider can report which screen direction leads toward the end of
        // the list.
        if (layoutManager !is ScrollVectorProvider) {
            return RecyclerView.NO_POSITION
        }

        val currentView: View?
        itemCount = (layoutManager as LayoutManager).itemCount
        if (itemCount == 0) {
            return RecyclerView.NO_POSITION
        }

        currentView = findSnapView(layoutManager)
        if (currentView == null) {
            return RecyclerView.NO_POSITION
        }

        val currentPosition = (layoutManager as LayoutManager).getPosition(currentView)
        if (currentPosition == RecyclerView.NO_POSITION) {
            return RecyclerView.NO_POSITION
        }

        val vectorProvider = layoutManager as ScrollVectorProvider
        // deltaJumps sign comes from the velocity which may not match the order of children in
        // the LayoutManager. To overcome this, we ask for a vector from the LayoutManager to
        // get the direction.
        val vectorForEnd = vectorProvider.computeScrollVectorForPosition(itemCount - 1)
        if (vectorForEnd == null) {
            // cannot get a vector for the given position.
            return RecyclerView.NO_POSITION
        }

        val vDeltaJump: Int
        // Passes 0 for velocityY, so only the horizontal fling speed counts.
        vDeltaJump = if (layoutManager.canScrollHorizontally()) {
            var ret =
                calculateScrollDistance(layoutManager, getOrientationHelper(layoutManager),velocityX, 0)
            // A negative x means the list's end lies to the left, for example in a reversed
            // layout, so the jump sign is flipped to match adapter order.
            if (vectorForEnd.x < 0) {
                ret = -ret
            }

            ret
        } else {
            0
        }

        // Returning NO_POSITION leaves the fling to RecyclerView's normal handling, and snapping
        // then happens when scrolling goes idle.
        if (vDeltaJump == 0) {
            return RecyclerView.NO_POSITION
        }

        // Clamped to valid positions. For example, position 3 plus a jump of 5 with 6 items gives
        // 8, which becomes 5.
        var targetPos = currentPosition + vDeltaJump
        if (targetPos < 0) {
            targetPos = 0
        }
        if (targetPos >= itemCount) {
            targetPos = itemCount - 1
        }
        return targetPos
    }

    override fun findSnapView(layoutManager: LayoutManager): View? {
        if (layoutManager.canScrollHorizontally()) {
            return findStartView(layoutManager, getOrientationHelper(layoutManager))
        }
        return null
    }

    override fun calculateDistanceToFinalSnap(layoutManager: LayoutManager,
                   targetView: View): IntArray? {
        val out = IntArray(2)
        if (layoutManager.canScrollHorizontally()) {
            out[0] = getOffsetForView(layoutManager, targetView, getOrientationHelper(layoutManager))
        } else {
            out[0] = 0
        }
        return out
    }
}
