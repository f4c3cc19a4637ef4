/*
 * Marker view holder that adds references for an info area (name, description, shop icon) and a
 * node area (name, icon).
 */
package com.solrodor.knight.navigation

import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

class MarkerHolder : MarkerItem() {

    lateinit var infoLayout: RelativeLayout
    lateinit var infoNameText: TextView

    lateinit var infoDescTextView: TextView

    lateinit var shopIcon: ImageView
    lateinit var nodeLayout: RelativeLayout
    lateinit var nodeNameText: TextView

    lateinit var nodeIcon: ImageView
}
