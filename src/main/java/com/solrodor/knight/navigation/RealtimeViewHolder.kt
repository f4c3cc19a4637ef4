/*
 * Marker holder that adds a single image view to the base root view.
 */
package com.solrodor.knight.navigation

import android.widget.ImageView

class RealtimeViewHolder : MarkerItem() {

    lateinit var realtimeMapImg: ImageView
}
