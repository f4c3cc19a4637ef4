/*
 * Supplies a toast strategy whose showToast does nothing, for listeners whose messages are passed
 * to the view instead.
 */
package com.solrodor.knight.order.presenter

import com.solrodor.knight.models.CheckBillIdModel
import com.solrodor.knight.net.KnightOnSubscriberListener
import com.solrodor.knight.net.MotherModel

object NoopToastStrategy:KnightOnSubscriberListener.ToastStrategyListener<CheckBillIdModel>{
    override fun showToast(model: MotherModel<CheckBillIdModel>?) {}
}
