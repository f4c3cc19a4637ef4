/*
 * Opens UploadActivity with the picture list and required count as intent extras.
 */
package com.solrodor.multishootcamera

import android.app.Activity
import android.content.Intent
import com.solrodor.multishootcamera.model.PicUrlData
import java.util.LinkedList

fun startUploadActivity(activity: Activity, picUris: LinkedList<PicUrlData>, requiredCount: Int) {
    var intent = Intent(activity, UploadActivity::class.java)
    // LinkedList is Serializable, so this uses the Serializable putExtra overload under key
    // "picuri".
    intent.putExtra("picuri", picUris)
    intent.putExtra("requiredcount", requiredCount)
    activity.startActivity(intent)
}
