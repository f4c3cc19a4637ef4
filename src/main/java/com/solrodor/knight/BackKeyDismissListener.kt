/*
 * Dialog key listener that returns true only for the back key, consuming it so the dialog's
 * default back handling does not run.
 */
package com.solrodor.knight

import android.content.DialogInterface
import android.view.KeyEvent

internal object BackKeyDismissListener : DialogInterface.OnKeyListener {
    override fun onKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
        return keyCode == KeyEvent.KEYCODE_BACK
    }
}
