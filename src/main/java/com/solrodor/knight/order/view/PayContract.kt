/*
 * A payment listener with start and finish events, a nullable PayModel result and a nullable
 * string error.
 */
package com.solrodor.knight.order.view

import com.solrodor.knight.models.PayModel
import com.solrodor.knight.net.MotherModel

interface PayContract {

    fun onPayStart()

    fun onPayResult(model: MotherModel<PayModel>?)

    fun onPayFinish()

    fun onPayError(model: MotherModel<String>?)

}
