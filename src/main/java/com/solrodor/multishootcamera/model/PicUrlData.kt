/*
 * Parcelable picture record; compressLocal defaults to an empty string.
 */
package com.solrodor.multishootcamera.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class PicUrlData(var local: String, var remote: String?, var compressLocal: String ="") : Parcelable
