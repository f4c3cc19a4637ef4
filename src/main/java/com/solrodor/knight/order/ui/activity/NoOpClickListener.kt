/*
 * Click listener that ignores every click, for views that should take taps without acting.
 */
package com.solrodor.knight.order.ui.activity

import android.view.View

internal object NoOpClickListener : View.OnClickListener {
    override fun onClick(v: View?) {
        // no-op
    }
}
