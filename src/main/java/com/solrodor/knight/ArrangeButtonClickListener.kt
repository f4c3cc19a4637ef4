/*
 * Shared click listener that records a statistics event for the tapped view, then starts
 * MyArrangeActivity from that view's context.
 */
package com.solrodor.knight

import android.view.View

import com.solrodor.knight.arrange.ui.MyArrangeActivity
import com.solrodor.knight.util.StatUtils

internal object ArrangeButtonClickListener : View.OnClickListener {
    override fun onClick(v: View) {
        StatUtils.recordEvent(v.context, "userpg.paibanbtn click")
        MyArrangeActivity.start(v.context)
    }
}
