package com.evrario.pass.core

import android.graphics.Bitmap

object BitmapUtils {
    /**
     * Returns a new ARGB_8888 copy, so every picture is held in one pixel format and the source
     * may be recycled.
     */
    fun convert(bitmap: Bitmap): Bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false)
}
