/*
 * Reusable dialog button listener that dismisses the dialog whichever button was pressed.
 */
package com.solrodor.knight

import android.content.DialogInterface

internal object DismissDialogOnClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
