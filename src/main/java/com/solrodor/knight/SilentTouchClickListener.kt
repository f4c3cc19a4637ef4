/*
 * Stateless click listener that does nothing, for views needing a listener without an action.
 */
package com.solrodor.knight

import android.view.View

internal object SilentTouchClickListener : View.OnClickListener {
    override fun onClick(v: View?) {

    }
}
