/*
 * Marker holder for a layout with a description text, two linear layouts and five start images.
 * Each lateinit reference must be assigned before it is read.
 */
package com.solrodor.knight.navigation

import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

class StartMarkerViewHolder : MarkerItem() {

    lateinit var leftMarkerLayout: LinearLayout

    lateinit var mapDescText: TextView

    lateinit var start1Img: ImageView

    lateinit var markerLayout: LinearLayout

    lateinit var start2Img: ImageView
    lateinit var start3Img: ImageView
    lateinit var start4Img: ImageView
    lateinit var start5Img: ImageView
}
