/*
 * Builds a small loading dialog that the user cannot cancel. Its 140dp square content view is the
 * layout's dialog_view, with an optional message. Show and dismiss listeners switch the loading
 * view's setShow flag on and off.
 */
package com.solrodor.knight.widget

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.solrodor.util.DensityUtils as DensityUtil
import com.solrodor.commonui.widget.LoadingProgressView
import com.solrodor.knight.R

object LoadingDialogs {
    @SuppressLint("InflateParams")
    fun createLoadingDialog(
        context: Context,
        desc: String = "",
    ): Dialog {
        // On OutOfMemoryError it requests garbage collection and builds again with the default,
        // empty desc.
        try {
            val view = View.inflate(context, R.layout.loading_dialog, null)
            val dialogView = view.findViewById<LinearLayout>(R.id.dialog_view)
            val loadingView: LoadingProgressView? = view.findViewById(R.id.loading_view)
            val loadingDialog =
                Dialog(context, R.style.LoadingDialog)
            val loadingText: TextView = view.findViewById(R.id.loadingText) // 提示內容
            // An empty desc leaves whatever text the layout defines.
            if (!TextUtils.isEmpty(desc)) {
                loadingText.text = desc
            }
            loadingDialog.setCancelable(false) // 不可以用“返回键”取消
            loadingDialog.setCanceledOnTouchOutside(false)
            // The loading view runs only while the dialog is visible: it is turned on at show and
            // off at dismiss.
            loadingDialog.setOnShowListener(ShowLoadingListener(loadingView))
            loadingDialog.setOnDismissListener(DismissLoadingListener(loadingView))
            // dp2px converts 140dp for this context's density, so the box keeps the same physical
            // size on every screen.
            loadingDialog.setContentView(
                dialogView, LinearLayout.LayoutParams(
                    DensityUtil.dp2px(context, 140f),
                    DensityUtil.dp2px(context, 140f)
                )
            )
            return loadingDialog
        } catch (e: OutOfMemoryError) {
            System.gc()
            return createLoadingDialog(context)
        }
    }
}
