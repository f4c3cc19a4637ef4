/*
 * On retry, reads the order's price info once and hands it, with this listener, to
 * PayOrCompleteAction via onAcceptedOrArrivedOrder and to SubmitOrderAction via
 * onFetchedOrArrivedUser; both actions reach the activity and order through this listener's
 * fields.
 */
package com.solrodor.knight.order.ui.activity

import com.solrodor.knight.ext.onAcceptedOrArrivedOrder
import com.solrodor.knight.ext.onFetchedOrArrivedUser
import com.solrodor.knight.models.Order
import com.solrodor.widget.loadingstate.LoadingStateLayout

/**
 * State click listener of OrderFlowActivity: pays or completes the order depending on its state.
 */
class LoadingRetryListener(
    val activity: OrderFlowActivity,
    val order: Order
) : LoadingStateLayout.OnStateClickListener {

    override fun onRetry(view: android.view.View) {
        val priceInfo = order.price_info
        order.onAcceptedOrArrivedOrder(PayOrCompleteAction(priceInfo, this))
        order.onFetchedOrArrivedUser(SubmitOrderAction(priceInfo, this))
    }

    /**
     * Whether a click is intercepted is left wholly to the activity's interceptLongClick.
     */
    override fun interceptClick(view: android.view.View): Boolean {
        return activity.interceptLongClick()
    }
}
