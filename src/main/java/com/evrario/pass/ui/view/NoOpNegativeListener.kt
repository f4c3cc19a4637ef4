/*
 * Negative-button listener that does nothing when it is invoked.
 */
package com.evrario.pass.ui.view

import android.app.Dialog

internal object NoOpNegativeListener : (Dialog, Int) -> Unit{

    override fun invoke(dialog: Dialog, which: Int) {
    }
}
