/*
 * Describes a tip by mutable text, a level, two icon ids, a colour and two nullable click
 * listeners.
 */
package com.solrodor.knight.models

import android.view.View

data class HomeTip(var text: String, val level: HomeTipLevel, val iconResId: Int, val leftIconResId: Int,
                   val textColor: Int, val textListener: View.OnClickListener?, val imageListner: View.OnClickListener?)
