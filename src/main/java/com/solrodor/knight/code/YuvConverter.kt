package com.solrodor.knight.code

import android.graphics.Bitmap

object  YuvConverter {

    /**
     * Reused across calls and only ever grown. A smaller frame reuses the larger array after
     * zero-filling it.
     */
    private var cachedBuffer: ByteArray? = null

    /**
     * Y fills the first width*height bytes, then V,U pairs follow, one per even row and even
     * column. A 4x2 frame gives 8 Y bytes plus 2 pairs, 12 bytes.
     */
    private fun argbToNv21(nv21: ByteArray, argb: IntArray, width: Int, height: Int) {
        var frameSize: Int = width * height
        var uIndex: Int = frameSize
        var yIndex: Int = 0
        var index: Int = 0

        for (j in 0..(height - 1)) {
            for (i in 0..(width-1)) {
                // Alpha is ignored.
                var r = (argb[index] and 0xff0000) shr 16
                var g = (argb[index] and 0xff00) shr 8
                var b = (argb[index] and 0xff) shr 0

                // well known RGB to YUV algorithm
                var y = ((66 * r + 129 * g + 25 * b + 128) shr 8) + 16
                var u = ((-38 * r - 74 * g + 112 * b + 128) shr 8) + 128
                var v = ((112 * r - 94 * g - 18 * b + 128) shr 8) + 128

                // NV21 has a plane of Y and interleaved planes of VU each sampled by a factor of 2
                //    meaning for every 4 Y pixels there are 1 V and 1 U.  Note the sampling is every other
                //    pixel AND every other scanline.
                y = if (y < 0) 0 else (if (y > 255) 255 else y)
                u = if (u < 0) 0 else (if (u > 255) 255 else u)
                v = if (v < 0) 0 else (if (v > 255) 255 else v)

                nv21[yIndex++] = y.toByte()
                if (j % 2 == 0 && i % 2 == 0) {
                    nv21[uIndex++] = v.toByte()
                    nv21[uIndex++] = u.toByte()
                }
                index++
            }
        }
    }

    /**
     * scaled must hold at least width x height pixels and is recycled here. The returned array is
     * shared, is overwritten by the next call, and may be longer than nv21size.
     */
    fun bitmapToNv21(width: Int, height: Int, scaled: Bitmap): ByteArray {

        val argb = IntArray(width * height)
        scaled.getPixels(argb, 0, width, 0, 0, width, height)

        // Rounded up to even so the chroma of a trailing odd row or column fits: 5x3 becomes 6x4,
        // giving 36 bytes.
        val yuvWidth = if (width % 2 == 0) width else width + 1
        val yuvHeight = if (height % 2 == 0) height else height + 1
        // This is the size of the Y plane and the U & V planes combined
        val nv21size = yuvWidth * yuvHeight * 3 / 2

        if (cachedBuffer == null || cachedBuffer!!.size < nv21size) {
            cachedBuffer = ByteArray(nv21size)
        } else {
            cachedBuffer!!.fill(0)
        }

        //encode ARGB => NV21
        argbToNv21(cachedBuffer!!, argb, width, height)

        scaled.recycle()
        return cachedBuffer!!
    }
}
