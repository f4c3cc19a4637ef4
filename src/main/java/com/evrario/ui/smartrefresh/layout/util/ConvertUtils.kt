package com.evrario.ui.smartrefresh.layout.util

import android.content.res.Resources

object ConvertUtils {

    @JvmStatic
    fun dpToPx(dp: Float): Int = (dp * Resources.getSystem().displayMetrics.density + 0.5f).toInt()
}
