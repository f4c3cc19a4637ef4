package com.solrodor.knight.multishootcamera

/**
 * Gets a MultipartUploadTask's progress, its finish, then success or error.
 */
interface UploadCallback {
    fun onSuccess(result: String)
    fun onError(ex: Exception)
    fun onProgress(progress: Int)
    fun onFinish()
}
