/*
 * Default click callback for InputCodeDialog.Builder; ignores both the view and the dialog.
 */
package com.solrodor.knight.widget

import android.view.View

val NoOpClickCallback = object : (View, InputCodeDialog) -> Unit {
    override fun invoke(p1: View, p2: InputCodeDialog) {
        //no operation.
    }

}
