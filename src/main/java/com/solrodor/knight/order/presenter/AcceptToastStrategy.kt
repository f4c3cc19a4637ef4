/*
 * Decides the toast after an accept-order response: success and CODE_OVER_DISTANCE stay silent.
 * Any other error code shows the server's errmsg when it is non-empty.
 */
package com.solrodor.knight.order.presenter

import com.solrodor.knight.net.Code
import android.text.TextUtils
import com.solrodor.commonui.toast.ToastManager
import com.solrodor.knight.net.KnightOnSubscriberListener.ToastStrategyListener
import com.solrodor.knight.net.MotherModel

internal object AcceptToastStrategy : ToastStrategyListener<String> {
  override fun showToast(model: MotherModel<String>) {
    when (model.errno) {
      Code.CODE_OVER_DISTANCE -> {
      }
      0 -> {
      }
      else -> {
        if (!TextUtils.isEmpty(model.errmsg)) {
          ToastManager.getInstance().show(model.errmsg)
        }
      }
    }
  }
}
