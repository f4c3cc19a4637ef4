/*
 * Shrinks bitmaps to a PNG size limit and encodes bitmaps as PNG bytes; both methods can recycle
 * the bitmaps they are given.
 */
package com.solrodor.knight.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

object BitmapUtils {

    /**
     * 根据要求大小，压缩图片
     *
     * @param bmp        要压缩的图片
     * @param comperSize 要求大小
     * @return 压缩后的图片
     */
    fun compressBitmap(bmp: Bitmap, comperSize: Int): Bitmap {
        // Each pass scales width and height by 0.7 and re-encodes as PNG until size / 1024 is at
        // most comperSize. With 30, a 1000x800 image becomes 700x560 and then 490x392, stopping
        // once the encoding is under 31 KiB.
        var image = bmp
        var outputStream = ByteArrayOutputStream()
        // Any exception returns the bitmap as it stands at that step, either unscaled or partly
        // scaled.
        try {
            image.compress(Bitmap.CompressFormat.PNG, 100, outputStream)
        } catch (e: Exception) {
            e.printStackTrace()
            return image
        }

        var tmp: Bitmap
        while (true) {
            tmp = image
            try {
                if (outputStream.toByteArray().size / 1024 > comperSize) {//大于指定大小时，缩小图片。
                    val newWidth = Math.round(tmp.width * 0.7f)
                    val newHeight = Math.round(tmp.height * 0.7f)
                    image = Bitmap.createScaledBitmap(tmp, newWidth, newHeight, true)
                } else {//不大于指定大小时，生成bitmap返回。
                    outputStream.flush()
                    outputStream.close()
                    val isBm = ByteArrayInputStream(
                            outputStream.toByteArray())// 把压缩后的数据存放到ByteArrayInputStream中
                    // The result is decoded from the final PNG bytes, so it is a new bitmap, not
                    // the input.
                    val bitmap: Bitmap = BitmapFactory.decodeStream(isBm, null, null)// 把ByteArrayInputStream数据生成图片
                    try {
                        isBm.close()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    return bitmap
                }
            } catch (e: Exception) {
                e.printStackTrace()
                return image
            }

            try {
                // tmp holds the previous bitmap, so the first pass recycles the caller's input
                // bitmap and later passes recycle the intermediate copies.
                if (!tmp.isRecycled) {
                    tmp.recycle()//手动回收
                }
                outputStream.reset()
                image.compress(Bitmap.CompressFormat.PNG, 100, outputStream)
                tmp = image//获取刚压缩的图片。

            } catch (e: Exception) {
                e.printStackTrace()
                return image
            }

        }

    }

    /**
     * Returns null for a null or recycled bitmap. With recycle true, the bitmap is recycled right
     * after encoding, so the caller must not use it again.
     */
    fun bitmapToBytes(bitmap: Bitmap?, recycle: Boolean): ByteArray? {
        if (bitmap == null || bitmap.isRecycled) {
            return null
        }
        val baos = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos)
        if (recycle && !bitmap.isRecycled) {
            bitmap.recycle()
        }
        val bytes: ByteArray
        bytes = baos.toByteArray()
        try {
            baos.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return bytes
    }

}
