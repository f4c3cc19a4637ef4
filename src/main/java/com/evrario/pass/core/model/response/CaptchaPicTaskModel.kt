/*
 * Holds a picture's token and url read from JSON, plus a mutable bitmap that is not mapped from
 * JSON.
 */
package com.evrario.pass.core.model.response

import android.graphics.Bitmap

import com.google.gson.annotations.SerializedName

data class CaptchaPicTaskModel(
    @SerializedName("token")
    val token: String?,
    @SerializedName("url")
    val url: String?,
    var bitmap: Bitmap?
)
