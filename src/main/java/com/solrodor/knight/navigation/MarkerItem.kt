/*
 * Base marker holder; its root view must be assigned before use.
 */
package com.solrodor.knight.navigation

import android.view.View

open class MarkerItem {

    lateinit var itemView: View
}
