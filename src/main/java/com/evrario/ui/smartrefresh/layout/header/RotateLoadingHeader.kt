package com.evrario.ui.smartrefresh.layout.header

import android.content.Context
import android.util.AttributeSet
import android.view.animation.Animation
import android.widget.ImageView
import com.evrario.ui.smartrefresh.layout.util.ConvertUtils

/**
 * Refresh header showing a single image, which plays the loading animation while refreshing.
 * Its height (image plus padding) is the distance the content must be pulled to refresh.
 */
class RotateLoadingHeader @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ImageView(context, attrs) {

    private var loadingAnimation: Animation? = null

    init {
        scaleType = ScaleType.CENTER
        val padding = ConvertUtils.dpToPx(12f)
        setPadding(0, padding, 0, padding)
    }

    fun setLoadingAnimation(animation: Animation) {
        loadingAnimation = animation
    }

    fun startLoading() {
        loadingAnimation?.let { startAnimation(it) }
    }

    fun stopLoading() {
        clearAnimation()
    }
}
