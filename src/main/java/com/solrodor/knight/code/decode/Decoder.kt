package com.solrodor.knight.code.decode

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.Result
import com.google.zxing.client.result.ResultParser
import com.google.zxing.common.HybridBinarizer
import com.solrodor.knight.code.ScanListener
import com.solrodor.knight.code.YuvConverter

/**
 * Decodes QR codes and bar codes with ZXing: camera frames (NV21) and picture files.
 */
object Decoder {

    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Decodes one NV21 frame; null when it holds no code.
     */
    @JvmStatic
    fun decodeYuv(data: ByteArray, width: Int, height: Int): Result? {
        val source = PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false)
        val reader = MultiFormatReader()
        reader.setHints(mapOf(DecodeHintType.TRY_HARDER to true, DecodeHintType.CHARACTER_SET to "UTF-8"))
        return try {
            reader.decodeWithState(BinaryBitmap(HybridBinarizer(source)))
        } catch (e: Exception) {
            null
        } finally {
            reader.reset()
        }
    }

    /**
     * Reads the picture at picPath scaled down to at most the screen size, decodes it off the main
     * thread and reports on the main thread: the result, or null when nothing was found.
     */
    @JvmStatic
    fun decode(picPath: String, maxWidth: Int, maxHeight: Int, listener: ScanListener) {
        Thread {
            var result: Result? = null
            try {
                val bounds = BitmapFactory.Options()
                bounds.inJustDecodeBounds = true
                BitmapFactory.decodeFile(picPath, bounds)
                var sample = 1
                while (bounds.outWidth / sample > maxWidth || bounds.outHeight / sample > maxHeight) sample *= 2
                val options = BitmapFactory.Options()
                options.inSampleSize = sample
                val bitmap: Bitmap? = BitmapFactory.decodeFile(picPath, options)
                if (bitmap != null) {
                    val width = bitmap.width
                    val height = bitmap.height
                    result = decodeYuv(YuvConverter.bitmapToNv21(width, height, bitmap), width, height)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            val found = result
            mainHandler.post {
                listener.onScanResult(found, if (found == null) null else ResultParser.parseResult(found), null)
            }
        }.start()
    }
}
