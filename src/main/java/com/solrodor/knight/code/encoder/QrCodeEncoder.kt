package com.solrodor.knight.code.encoder

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.client.result.ParsedResultType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

/**
 * Draws a QR code of the contents into a square Bitmap of the given size, with an optional logo
 * in the middle (the error correction is raised to H when a logo covers part of the code).
 */
class QrCodeEncoder private constructor(private val builder: Builder) {

    class Builder(val context: Context) {
        internal var size = 500
        internal var contents: String? = null
        internal var margin = 1
        internal var logo: Bitmap? = null
        internal var type: ParsedResultType = ParsedResultType.TEXT

        fun setSize(size: Int) = apply { this.size = size }
        fun setContents(contents: String?) = apply { this.contents = contents }
        fun setMargin(margin: Int) = apply { this.margin = margin }
        fun setLogo(logo: Bitmap?) = apply { this.logo = logo }
        fun setParsedResultType(type: ParsedResultType) = apply { this.type = type }
        fun build() = QrCodeEncoder(this)
    }

    fun encodeAsBitmap(): Bitmap {
        val size = builder.size
        val hints = HashMap<EncodeHintType, Any>()
        hints[EncodeHintType.CHARACTER_SET] = "UTF-8"
        hints[EncodeHintType.MARGIN] = builder.margin
        hints[EncodeHintType.ERROR_CORRECTION] = if (builder.logo != null) ErrorCorrectionLevel.H else ErrorCorrectionLevel.M
        val matrix = QRCodeWriter().encode(builder.contents ?: "", BarcodeFormat.QR_CODE, size, size, hints)
        val width = matrix.width
        val height = matrix.height
        val pixels = IntArray(width * height)
        for (y in 0 until height) {
            for (x in 0 until width) {
                pixels[y * width + x] = if (matrix.get(x, y)) Color.BLACK else Color.WHITE
            }
        }
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height)
        builder.logo?.let {
            // The logo takes a fifth of the side, centred.
            val side = width / 5
            val left = (width - side) / 2
            val top = (height - side) / 2
            Canvas(bitmap).drawBitmap(it, null, Rect(left, top, left + side, top + side), null)
        }
        return bitmap
    }
}
