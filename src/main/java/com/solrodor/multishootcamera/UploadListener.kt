/*
 * Callbacks that uploadFile reports to while uploading one file.
 */
package com.solrodor.multishootcamera

interface UploadListener {
    fun onStart()

    fun onProgress(progress: Int)

    fun onSuccess(url: String)

    fun onError()

    fun onCancel()
}
