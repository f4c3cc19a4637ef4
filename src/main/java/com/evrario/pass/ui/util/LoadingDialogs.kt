/*
 * Builds a loading dialog from an inflated layout and provides guarded show and dismiss helpers
 * for any Dialog. A caller creates the dialog once with createLoadingDialog, then passes that same
 * instance to showDialog and dismissDialog. Both helpers check isShowing first, so repeated calls
 * do nothing. Both also catch any Throwable from the window call and only print its stack trace.
 */
package com.evrario.pass.ui.util

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.evrario.pass.ui.ResourceIds

/**
 * Loading elements
 */
class LoadingDialogs : Any() {

    companion object {

        /**
         * Returns loading dialog
         *
         * @param context context
         * @return loading dialog
         */
        fun createLoadingDialog(context: Context): Dialog {
            val v = LayoutInflater.from(context)
                .inflate(ResourceIds.LayoutRes.lib_pass_layout_loading_dialog, null)
            // Only this LinearLayout found inside the inflated view becomes the dialog content,
            // not the inflated root v.
            val layout = v.findViewById<View>(ResourceIds.IdRes.ll_loading) as LinearLayout
            val tipTextView = v.findViewById<View>(ResourceIds.IdRes.tv_loading) as TextView
            tipTextView.text = context.getString(ResourceIds.StringRes.loading)
            val loadingDialog =
                Dialog(context, ResourceIds.StyleResources.LoadingDailog)
            // The back key can cancel the dialog, but touches outside it cannot.
            loadingDialog.setCancelable(true)
            loadingDialog.setCanceledOnTouchOutside(false)
            loadingDialog.setContentView(
                layout, LinearLayout
                    .LayoutParams(
                        LinearLayout.LayoutParams.FILL_PARENT,
                        LinearLayout.LayoutParams.FILL_PARENT
                    )
            )
            return loadingDialog
        }

        /**
         * Show dialog
         *
         * @param dialog dialog to show
         */
        fun showDialog(dialog: Dialog) {
            // Any Throwable thrown by show is caught and printed, so an error never propagates to
            // the caller.
            try {
                if (!dialog.isShowing) {
                    dialog.show()
                }
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }

        /**
         * Dismss Dialog
         *
         * @param dialog dialog to dismiss
         */
        fun dismissDialog(dialog: Dialog) {
            try {
                if (dialog.isShowing) {
                    dialog.dismiss()
                }
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
    }
}
