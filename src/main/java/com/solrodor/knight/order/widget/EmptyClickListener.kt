/*
 * Click listener that does nothing, used to make card taps inert.
 */
package com.solrodor.knight.order.widget

import android.view.View

val EmptyClickListener = View.OnClickListener { _ -> }
