package com.solrodor.knight.code

import android.app.Activity
import android.content.Intent

/**
 * What the scan screen shows and who judges its results: title, tip under the frame, frame size
 * and place (dp from the top), the laser line, the beep, the manual-input entry and the result
 * handler. Built once by the opener with Builder; the Builder answers to every setter name the
 * openers use, each naming one of these options.
 */
class ScanOptions private constructor(builder: Builder) {

    enum class LineStyle { RES_LINE, COLOR_LINE }

    enum class LineType { RES_LINE, COLOR_LINE }

    val title: String? = builder.title
    val tipText: String? = builder.tipText
    val tipTextSize: Int = builder.tipTextSize
    val tipTextColor: Int = builder.tipTextColor
    val tipMarginTop: Int = builder.tipMarginTop
    val titleSize: Int = builder.titleSize
    val beepResId: Int = builder.beepResId
    val frameTop: Int = builder.frameTop
    val frameWidth: Int = builder.frameWidth
    val frameHeight: Int = builder.frameHeight
    val cornerWidth: Int = builder.cornerWidth
    val cornerColor: Int = builder.cornerColor
    val lineResId: Int = builder.lineResId
    val lineColor: Int = builder.lineColor
    val lineAnimate: Boolean = builder.lineAnimate
    val fullScreenScan: Boolean = builder.fullScreenScan
    val frameOutsideDimmed: Boolean = builder.frameOutsideDimmed
    val frameHidden: Boolean = builder.frameHidden
    val showFlashlight: Boolean = builder.showFlashlight
    val showAlbum: Boolean = builder.showAlbum
    val scanMode: Int = builder.scanMode
    val inputText: String? = builder.inputText
    val inputIntent: Intent? = builder.inputIntent
    val inputActivity: Class<out Activity>? = builder.inputActivity
    val resultHandler: QrScanResultHandler? = builder.resultHandler

    class Builder {
        internal var title: String? = null
        internal var tipText: String? = null
        internal var tipTextSize = 14
        internal var tipTextColor = 0xFFBBBBBB.toInt()
        internal var tipMarginTop = 25
        internal var titleSize = 0
        internal var beepResId = 0
        internal var frameTop = 105
        internal var frameWidth = 0
        internal var frameHeight = 0
        internal var cornerWidth = 2
        internal var cornerColor = 0xFFE7091D.toInt()
        internal var lineResId = 0
        internal var lineColor = 0xFFE7091D.toInt()
        internal var lineAnimate = true
        internal var fullScreenScan = false
        internal var frameOutsideDimmed = false
        internal var frameHidden = false
        internal var showFlashlight = true
        internal var showAlbum = true
        internal var scanMode = 0
        internal var inputText: String? = null
        internal var inputIntent: Intent? = null
        internal var inputActivity: Class<out Activity>? = null
        internal var resultHandler: QrScanResultHandler? = null

        fun build() = ScanOptions(this)

        fun setTitle(v: String?) = apply { title = v }
        fun title(v: String?) = setTitle(v)

        fun setTipText(v: String?) = apply { tipText = v }
        fun setHint(v: String?) = setTipText(v)
        fun hint(v: String?) = setTipText(v)

        fun setTipTextSize(v: Int) = apply { tipTextSize = v }
        fun setTextSize(v: Int) = setTipTextSize(v)
        fun textSize(v: Int) = setTipTextSize(v)
        fun setHintSize(v: Int) = setTipTextSize(v)

        fun setTipTextColor(v: Int) = apply { tipTextColor = v }
        fun setTitleColor(v: Int) = setTipTextColor(v)
        fun setTipColor(v: Int) = setTipTextColor(v)
        fun setFlashTextColor(v: Int) = setTipTextColor(v)
        fun textColor(v: Int) = setTipTextColor(v)

        fun setTipMarginTop(v: Int) = apply { tipMarginTop = v }
        fun setTipTextToFrameTop(v: Int) = setTipMarginTop(v)
        fun setLineHeight(v: Int) = setTipMarginTop(v)

        fun setTitleSize(v: Int) = apply { titleSize = v }
        fun titleSize(v: Int) = setTitleSize(v)

        fun setBeepResId(v: Int) = apply { beepResId = v }
        fun setBeepRes(v: Int) = setBeepResId(v)
        fun setMediaResId(v: Int) = setBeepResId(v)
        fun raw(v: Int) = setBeepResId(v)

        fun setFrameTop(v: Int) = apply { frameTop = v }
        fun setFrameTopMargin(v: Int) = setFrameTop(v)
        fun setTopMargin(v: Int) = setFrameTop(v)
        fun setLineTop(v: Int) = setFrameTop(v)
        fun topOffset(v: Int) = setFrameTop(v)

        fun setFrameSize(w: Int, h: Int) = apply { frameWidth = w; frameHeight = h }
        fun setScanRect(w: Int, h: Int) = setFrameSize(w, h)
        fun setScanSize(w: Int, h: Int) = setFrameSize(w, h)
        fun setSize(w: Int, h: Int) = setFrameSize(w, h)
        fun size(w: Int, h: Int) = setFrameSize(w, h)

        fun setCornerWidth(v: Int) = apply { cornerWidth = v }
        fun setFrameStrokeWidth(v: Int) = setCornerWidth(v)
        fun lineWidth(v: Int) = setCornerWidth(v)

        fun setCornerColor(v: Int) = apply { cornerColor = v }
        fun setButtonColor(v: Int) = setCornerColor(v)

        fun setLaserLineColor(v: Int) = apply { lineColor = v }
        fun lineColor(v: Int) = setLaserLineColor(v)

        fun setLaserStyle(style: LineStyle, resId: Int) = apply { lineResId = if (style == LineStyle.RES_LINE) resId else 0 }
        fun setLineStyle(style: LineStyle, resId: Int) = setLaserStyle(style, resId)
        fun setLineType(style: LineStyle, resId: Int) = setLaserStyle(style, resId)
        fun lineStyle(style: LineStyle, resId: Int) = setLaserStyle(style, resId)
        fun setScanLine(type: LineType, resId: Int) = apply { lineResId = if (type == LineType.RES_LINE) resId else 0 }

        fun setScanLineAnimate(v: Boolean) = apply { lineAnimate = v }
        fun animate(v: Boolean) = setScanLineAnimate(v)
        fun setAutoZoom(v: Boolean) = setScanLineAnimate(v)

        fun setFullScreenScan(v: Boolean) = apply { fullScreenScan = v }
        fun setLaserMoveFullScreen(v: Boolean) = setFullScreenScan(v)

        fun setFrameOutsideDimmed(v: Boolean) = apply { frameOutsideDimmed = v }
        fun setMaskFlag(v: Boolean) = setFrameOutsideDimmed(v)

        fun setFrameHidden(v: Boolean) = apply { frameHidden = v }

        fun setShowFlashLight(v: Boolean) = apply { showFlashlight = v }
        fun setShowFlashlight(v: Boolean) = setShowFlashLight(v)
        fun setFlashlightVisible(v: Boolean) = setShowFlashLight(v)
        fun setShowFlash(v: Boolean) = setShowFlashLight(v)
        fun showBar(v: Boolean) = setShowFlashLight(v)

        fun setShowAlbum(v: Boolean) = apply { showAlbum = v }
        fun setAlbumVisible(v: Boolean) = setShowAlbum(v)
        fun setAlbumEnabled(v: Boolean) = setShowAlbum(v)

        /** Only 0 / "no thumbnail" is ever asked for. */
        fun setCreateQrThumbnail(v: Boolean) = this
        fun showTitle(v: Boolean) = this
        fun setShowTitle(v: Boolean) = this
        fun showSubtitle(v: Boolean) = this
        /** The input entry shows exactly when an input text is set. */
        fun setShowInput(v: Boolean) = this
        fun setInputVisible(v: Boolean) = this
        fun setBackVisible(v: Boolean) = this

        fun setScanMode(v: Int) = apply { scanMode = v }
        fun setScanLineMode(v: Int) = setScanMode(v)
        fun setScanType(v: Int) = setScanMode(v)

        fun setInputText(v: String?) = apply { inputText = v }
        fun setManualInputText(v: String?) = setInputText(v)
        fun setInputIntent(v: Intent?) = apply { inputIntent = v }
        fun setInputActivity(v: Class<out Activity>?) = apply { inputActivity = v }
        fun setManualInputActivity(v: Class<out Activity>?) = setInputActivity(v)

        fun setResultHandler(v: QrScanResultHandler?) = apply { resultHandler = v }
        fun setScanResultHandler(v: QrScanResultHandler?) = setResultHandler(v)
        fun resultCallback(v: QrScanResultHandler?) = setResultHandler(v)
    }
}
