package com.solrodor.knight.code

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.hardware.Camera
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.FrameLayout
import com.google.zxing.Result
import com.google.zxing.client.result.ResultParser
import com.solrodor.knight.code.decode.Decoder

/**
 * The camera preview with the scan frame, the tip text and the laser line drawn over it. Camera
 * frames go to decodeFrame one at a time; the first code found stops scanning (restart with
 * restartPreviewAfterDelay) and goes to the ScanListener.
 */
class ScannerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        FrameLayout(context, attrs), SurfaceHolder.Callback, Camera.PreviewCallback {

    private val surfaceView = SurfaceView(context)
    private val overlay = FrameOverlay(context)
    private val mainHandler = Handler(Looper.getMainLooper())
    private var camera: Camera? = null
    private var surfaceReady = false
    private var listener: ScanListener? = null
    private var options: ScanOptions? = null
    @Volatile
    private var scanning = true
    @Volatile
    private var decoding = false

    init {
        addView(surfaceView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(overlay, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        surfaceView.holder.addCallback(this)
    }

    fun setScanListener(listener: ScanListener?) {
        this.listener = listener
    }

    fun setScannerOptions(options: ScanOptions?) {
        this.options = options
        overlay.invalidate()
    }

    fun onResume() {
        scanning = true
        openCamera()
    }

    fun onPause() {
        releaseCamera()
    }

    fun restartPreviewAfterDelay(delayMS: Long) {
        mainHandler.postDelayed({
            scanning = true
            requestFrame()
        }, delayMS)
    }

    fun toggleLight(on: Boolean) {
        val cam = camera ?: return
        try {
            val params = cam.parameters
            params.flashMode = if (on) Camera.Parameters.FLASH_MODE_TORCH else Camera.Parameters.FLASH_MODE_OFF
            cam.parameters = params
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * One NV21 frame from the camera preview. Decoding runs off the main thread; a frame that holds
     * no code asks the camera for the next one.
     */
    fun decodeFrame(data: ByteArray, width: Int, height: Int) {
        if (!scanning || decoding) return
        decoding = true
        Thread {
            val result = Decoder.decodeYuv(data, width, height)
            mainHandler.post {
                decoding = false
                if (result != null && scanning) {
                    onDecoded(result)
                } else {
                    requestFrame()
                }
            }
        }.start()
    }

    private fun onDecoded(result: Result) {
        scanning = false
        val beep = options?.beepResId ?: 0
        if (beep != 0) {
            try {
                MediaPlayer.create(context, beep)?.apply {
                    setOnCompletionListener { it.release() }
                    start()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        listener?.onScanResult(result, ResultParser.parseResult(result), null)
    }

    override fun onPreviewFrame(data: ByteArray?, cam: Camera?) {
        val size = cam?.parameters?.previewSize ?: return
        if (data != null) decodeFrame(data, size.width, size.height)
    }

    private fun requestFrame() {
        if (scanning) camera?.setOneShotPreviewCallback(this)
    }

    private fun openCamera() {
        if (camera != null || Camera.getNumberOfCameras() == 0) return
        try {
            camera = Camera.open()
            if (surfaceReady) startPreview()
        } catch (e: Exception) {
            e.printStackTrace()
            camera = null
        }
    }

    private fun startPreview() {
        val cam = camera ?: return
        try {
            cam.setDisplayOrientation(90)
            cam.setPreviewDisplay(surfaceView.holder)
            cam.startPreview()
            requestFrame()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun releaseCamera() {
        camera?.let {
            it.setPreviewCallback(null)
            it.stopPreview()
            it.release()
        }
        camera = null
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        surfaceReady = true
        startPreview()
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        surfaceReady = false
    }

    /**
     * Draws the frame corners, the tip text under the frame and the laser line.
     */
    private inner class FrameOverlay(context: Context) : View(context) {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

        override fun onDraw(canvas: Canvas) {
            val opts = options ?: return
            if (opts.frameHidden) return
            val density = resources.displayMetrics.density
            val frameW = if (opts.frameWidth > 0) opts.frameWidth else width * 2 / 3
            val frameH = if (opts.frameHeight > 0) opts.frameHeight else frameW
            val left = (width - frameW) / 2
            val top = (opts.frameTop * density).toInt()
            val frame = Rect(left, top, left + frameW, top + frameH)
            if (opts.frameOutsideDimmed) {
                paint.color = 0x60000000
                canvas.drawRect(0f, 0f, width.toFloat(), frame.top.toFloat(), paint)
                canvas.drawRect(0f, frame.bottom.toFloat(), width.toFloat(), height.toFloat(), paint)
                canvas.drawRect(0f, frame.top.toFloat(), frame.left.toFloat(), frame.bottom.toFloat(), paint)
                canvas.drawRect(frame.right.toFloat(), frame.top.toFloat(), width.toFloat(), frame.bottom.toFloat(), paint)
            }
            paint.color = opts.cornerColor
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = opts.cornerWidth * density
            canvas.drawRect(frame, paint)
            paint.style = Paint.Style.FILL
            paint.color = opts.lineColor
            canvas.drawRect(frame.left.toFloat(), frame.centerY() - density, frame.right.toFloat(), frame.centerY() + density, paint)
            opts.tipText?.let {
                paint.color = opts.tipTextColor
                paint.textSize = opts.tipTextSize * resources.displayMetrics.scaledDensity
                paint.textAlign = Paint.Align.CENTER
                canvas.drawText(it, width / 2f, frame.bottom + opts.tipMarginTop * density + paint.textSize, paint)
            }
        }
    }
}
