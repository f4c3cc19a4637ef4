/*
 * Opens CameraActivity for a result if the device reports a camera, passing the shot count and any
 * existing pictures as extras; otherwise it shows a toast.
 */
package com.solrodor.multishootcamera

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import com.solrodor.multishootcamera.model.PicUrlData
import java.util.LinkedList

object CameraLauncher {
    @JvmStatic
    fun startCameraForResult(activity: Activity, count: Int, existPics: LinkedList<PicUrlData>?) {
        if (activity.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            val cameraIntent = Intent(activity, CameraActivity::class.java).apply {
                putExtra("shoot_count_required", count)
                putExtra("requestCode", 1234)
                // The "exist_pic" extra is set only when a list is passed.
                existPics?.let {
                    putExtra("exist_pic", it)
                }
            }
            // This matches the "requestCode" extra, so the caller's onActivityResult receives
            // 1234.
            activity.startActivityForResult(cameraIntent, 1234)
        } else {
            activity.showToast("\u65e0\u6cd5\u83b7\u53d6\u7167\u76f8\u673a")
        }
    }
}
