/*
 * Shows one tip at a time from a priority queue ordered by HomeTipComparator, and hides the card
 * whenever the queue is empty. Adding or removing tips puts the tip on screen back into the queue
 * and then calls showNextTip. showNextTip takes the head of the queue, binds its text, color and
 * icons, and wires the clicks on the close icon and on the card. A click drops the shown tip,
 * advances to the next one and only then runs the clicked tip's own listener.
 */
package com.solrodor.knight.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.solrodor.knight.R
import com.solrodor.knight.models.HomeTip
import com.solrodor.knight.models.HomeTipComparator
import java.util.concurrent.PriorityBlockingQueue


class TipView @JvmOverloads constructor(context:Context, attrs:AttributeSet?=null, defFStyleAttr:Int=0):SFCardView(context, attrs, defFStyleAttr) {
    private val tipQueue = PriorityBlockingQueue<HomeTip>(11, HomeTipComparator())
    private var currentTip:HomeTip? = null

    init {
        addView(View.inflate(context, R.layout.tip_view_layout, null), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        visibility = GONE
    }

    /**
     * Returns whether a tip can be taken. showNextTip depends on this check because take() blocks
     * on an empty queue.
     */
    private fun updateVisibility():Boolean {
        if(tipQueue.size != 0) {
            visibility = VISIBLE
            return true
        } else {
            visibility = GONE
            return false
        }
    }

    fun showNextTip() {

        if(updateVisibility()) {
            // This replaces currentTip; enqueueTip and enqueueTips put the tip shown before back
            // in the queue (requeueShownTip), and removeTips puts back one it keeps.
            currentTip = tipQueue.take()
            currentTip?.let {


                findViewById<TextView>(R.id.mTipText).text = it.text
                findViewById<TextView>(R.id.mTipText).setTextColor(resources.getColor(it.textColor))
                findViewById<ImageView>(R.id.msgIconImg).setImageResource(it.leftIconResId)
                findViewById<ImageView>(R.id.mCloseImg).setImageResource(it.iconResId)

                if(it.imageListner != null) {
                    findViewById<ImageView>(R.id.mCloseImg).setOnClickListener(object:View.OnClickListener {
                        override fun onClick(v:View) {
                            currentTip?.let {
                                // Clearing currentTip first keeps the clicked tip out of the
                                // queue. If it was the last tip, the card goes GONE and the
                                // listener still runs afterwards.
                                currentTip = null
                                showNextTip()
                                it.imageListner?.onClick(v)
                            }
                        }
                    })
                }

                if(it.textListener != null) {
                    setOnClickListener(object:View.OnClickListener {
                        override fun onClick(v:View) {
                            currentTip?.let {
                                currentTip = null
                                showNextTip()
                                it.textListener?.onClick(v)
                            }
                        }
                    })
                }

            }
        }
    }

    @Synchronized
    fun enqueueTip(tip:HomeTip) {
        tipQueue.add(tip)
        // Because the shown tip rejoins the queue, the comparator decides between it and the new
        // tip, so the new tip appears only if it sorts first.
        requeueShownTip()
        showNextTip()
    }

    @Synchronized
    fun enqueueTips(tips:List<HomeTip>) {
        tipQueue.addAll(tips)
        requeueShownTip()
        showNextTip()
    }

    /** Puts the shown tip back in the queue unless the queue holds it or a tip with its text. */
    private fun requeueShownTip() {
        currentTip?.let { shown -> if (tipQueue.none { it === shown || it.text == shown.text }) tipQueue.add(shown) }
    }

    fun containsMessage(msg:String):Boolean {
        // Matches by text against the shown tip and each queued tip. Iteration order does not
        // matter for this check.
        if(currentTip!=null && currentTip?.text == msg) {
            return true
        }
        tipQueue.forEach {
            if(it.text == msg) {
                return true
            }
        }
        return false
    }

    @Synchronized
    fun clearTips() {
        tipQueue.clear()
        currentTip = null
        updateVisibility()
    }

    @Synchronized
    fun removeTips(tips:List<HomeTip>) {
        // removeAll matches queued tips by equals. The shown tip is dropped if it is listed and
        // requeued if not, so showNextTip may then show a different tip that sorts ahead of it.
        tipQueue.removeAll(tips)
        currentTip?.let {
            if(tips.contains(it)) {
                currentTip = null
            } else {
                tipQueue.add(it)
            }
        }
        showNextTip()
    }

}
