/*
 * Builds and shows single-button alert dialogs through AlertDialogBuilder, with no title and no
 * negative button. showAlert delegates to showConfirm with a no-op listener and cancelable false.
 * showConfirm builds the dialog through buildDialog and shows it, returning null instead of
 * throwing if building or showing fails.
 */
package com.evrario.pass.ui.view

import android.app.Dialog
import android.content.Context

class DialogFactory {
    /**
     * Applies cancelable and always disables cancelling on an outside touch, on top of what the
     * builder sets.
     */
    private fun buildDialog(
        context: Context,
        title: CharSequence,
        message: CharSequence,
        positiveText: CharSequence?,
        positiveListener: (Dialog, Int) -> Unit,
        negativeText: CharSequence?,
        negativeListener: (Dialog, Int) -> Unit,
        cancelable: Boolean = true
    ): Dialog {
        val dialogBuilder = AlertDialogBuilder(context)
        with(dialogBuilder) {
            setTitle(title)
            setMessage(message)
            setPositiveButton(positiveText, positiveListener)
            setNegativeButton(negativeText, negativeListener)
        }
        val alertDialog = dialogBuilder.create()
        alertDialog.setCancelable(cancelable)
        alertDialog.setCanceledOnTouchOutside(false)
        return alertDialog
    }

    fun showAlert(context: Context, content: String, btnText: String): Dialog? {
        return showConfirm(context, content, false, btnText, NoOpConfirmListener)
    }

    fun showConfirm(
        context: Context,
        content: String,
        cancelable: Boolean,
        confirmText: String,
        confirmListener: (Dialog, Int) -> Unit
    ): Dialog? {
        return try {
            val alert = buildDialog(
                context = context, title = "", message = content,
                positiveText = confirmText, positiveListener = confirmListener,
                negativeText = null, negativeListener = NoOpNegativeListener
            )
            // Sets the flag again after buildDialog, whose default is true, so the caller's value
            // wins.
            alert.setCancelable(cancelable)
            alert.show()
            alert
        } catch (e: Throwable) {
            e.printStackTrace()
            null
        }
    }
}
