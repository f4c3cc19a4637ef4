package com.solrodor.multishootcamera

import android.app.Activity
import com.solrodor.multishootcamera.model.PicUrlData
import java.util.LinkedList

/**
 * Opens the camera screen for count pictures; the result comes back under request code 1234 with
 * the "picuri" list.
 */
object MultiShootCamera {
    @JvmStatic
    fun start(activity: Activity, count: Int, existPics: LinkedList<PicUrlData>?) {
        CameraLauncher.startCameraForResult(activity, count, existPics)
    }
}
