/*
 * A toast strategy that ignores every response, so no toast appears whatever the error code.
 */
package com.solrodor.knight.order.presenter

import com.solrodor.knight.net.KnightOnSubscriberListener.ToastStrategyListener
import com.solrodor.knight.net.MotherModel

internal object NoOpToastStrategy : ToastStrategyListener<String> {
  override fun showToast(model: MotherModel<String>) {}
}
