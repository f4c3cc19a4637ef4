package com.solrodor.multishootcamera.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView

/**
 * The small picture of a shot shown while it is compressed and uploaded.
 */
class ThumbnailView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        ImageView(context, attrs) {
    init {
        scaleType = ScaleType.CENTER_CROP
    }
}
