/*
 * Calls setShow(false) on the loading view when its dialog is dismissed; a null view makes this do
 * nothing.
 */
package com.solrodor.knight.widget

import android.content.DialogInterface
import com.solrodor.commonui.widget.LoadingProgressView

class DismissLoadingListener(private val loadingView: LoadingProgressView?) :
    DialogInterface.OnDismissListener {
    override fun onDismiss(dialogInterface: DialogInterface?) {
        loadingView?.setShow(false)
    }
}
