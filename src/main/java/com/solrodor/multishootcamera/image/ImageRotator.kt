/*
 * Reads an image file's EXIF orientation once, at construction, and rotates bitmaps by that angle.
 * readOrientation maps the tag to 0, 90, 180 or 270 degrees. rotate passes that stored angle to
 * rotateBitmap. rotateBitmap builds a rotated copy and frees the input.
 */
package com.solrodor.multishootcamera.image

import android.graphics.Bitmap
import android.graphics.Matrix
import android.media.ExifInterface
import java.io.IOException

@Suppress("LocalVariableName", "DEPRECATION")
class ImageRotator(private val originUrl: String) {

    /**
     * Set during construction, so the file is read once per instance.
     */
    private val orientation = readOrientation()

    fun readOrientation(): Int {
        var orientation: Int

        try {
            val exifInterface = ExifInterface(originUrl)
            orientation = exifInterface.getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL
            )
        } catch (e: IOException) {
            e.printStackTrace()
            // An unreadable file counts as unrotated.
            return 0
        }
        when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> {
                return 90
            }
            ExifInterface.ORIENTATION_ROTATE_180 -> {
                return 180
            }
            ExifInterface.ORIENTATION_ROTATE_270 -> {
                return 270
            }
            else -> {

            }
        }
        // Normal, undefined, flipped and transposed orientations all fall through to 0.
        return 0
    }

    fun rotate(bm: Bitmap): Bitmap? {

        return rotateBitmap(bm, orientation)
    }

    fun rotateBitmap(bitmap: Bitmap?, degrees: Int): Bitmap? {
        val matrix = Matrix()
        matrix.postRotate(degrees.toFloat())
        var rotatedBitmap: Bitmap? = null
        try {
            rotatedBitmap = Bitmap.createBitmap(
                bitmap!!, 0, 0,
                bitmap.width, bitmap.height, matrix, true
            )
        } catch (ex: OutOfMemoryError) {

        }

        // On OutOfMemoryError the original bitmap is returned unrotated.
        if (rotatedBitmap == null) {
            rotatedBitmap = bitmap
        }
        // The input is recycled only when a separate bitmap was produced. So callers must not
        // reuse the argument after a successful rotation.
        if (bitmap != null && bitmap != rotatedBitmap) {
            bitmap.recycle()
        }
        return rotatedBitmap
    }
}
