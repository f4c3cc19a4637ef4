/*
 * Confirm listener that does nothing, for dialogs whose button only dismisses.
 */
package com.evrario.pass.ui.view

import android.app.Dialog

internal object NoOpConfirmListener : (Dialog, Int) -> Unit {

    override fun invoke(dialog: Dialog, which: Int) {
    }
}
