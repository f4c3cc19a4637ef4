package com.solrodor.knight.order.ui.activity

/**
 * Shared stateless listener; clicks are accepted and ignored.
 */
object NoOpClickListener : android.view.View.OnClickListener {
    override fun onClick(view: android.view.View?) {
        // no-op
    }
}
