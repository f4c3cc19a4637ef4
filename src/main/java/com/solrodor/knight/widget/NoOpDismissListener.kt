/*
 * Empty dismiss listener; Builder.build passes it so InputCodeDialog installs its countdown-reset
 * wrapper.
 */
package com.solrodor.knight.widget

import android.content.DialogInterface

val NoOpDismissListener = object : DialogInterface.OnDismissListener {
    override fun onDismiss(dialogInterface: DialogInterface?) {
        //do nothing.
    }
}
