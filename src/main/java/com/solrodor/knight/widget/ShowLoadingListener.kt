/*
 * Calls setShow(true) on the loading view when its dialog is shown; a null view makes this do
 * nothing.
 */
package com.solrodor.knight.widget

import android.content.DialogInterface
import com.solrodor.commonui.widget.LoadingProgressView

class ShowLoadingListener(private val loadingView: LoadingProgressView?) :
    DialogInterface.OnShowListener {
    override fun onShow(dialogInterface: DialogInterface?) {
        loadingView?.setShow(true)
    }
}
