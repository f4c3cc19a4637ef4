/*
 * Dismisses the given InputCodeDialog on any click; Builder attaches it to the close icon.
 */
package com.solrodor.knight.widget

import android.view.View

class DismissOnClickListener(private val dialog: InputCodeDialog) : View.OnClickListener {
    override fun onClick(v: View) {
        dialog.dismiss()
    }
}
