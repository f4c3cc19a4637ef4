/*
 * Decides the toast after an arrived-at-shop response: success shows a fixed confirmation text and
 * CODE_OVER_DISTANCE stays silent. Any other error shows the server's errmsg when it is non-empty.
 */
package com.solrodor.knight.order.presenter

import com.solrodor.knight.net.Code
import android.text.TextUtils
import com.solrodor.commonui.toast.ToastManager
import com.solrodor.knight.net.KnightOnSubscriberListener.ToastStrategyListener
import com.solrodor.knight.net.MotherModel

internal object ArrivedToastStrategy : ToastStrategyListener<String> {
  override fun showToast(model: MotherModel<String>) {
    when (model.errno) {
      Code.CODE_OVER_DISTANCE -> {
      }
      0 -> ToastManager.getInstance().show("已确认到店")
      else -> {
        if (!TextUtils.isEmpty(model.errmsg)) {
          ToastManager.getInstance().show(model.errmsg)
        }
      }
    }
  }
}
