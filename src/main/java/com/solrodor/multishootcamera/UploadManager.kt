/*
 * Process-wide front for uploads that forwards each call to the stored UploadInterface.
 */
package com.solrodor.multishootcamera

object UploadManager {
    /**
     * Must be assigned before either method runs, or lateinit access throws.
     */
    lateinit var uploadInterface: UploadInterface

    fun submitRemoteUrls(remoteUrls: Array<String>, subscriber: UploadCallback) {
        uploadInterface.submitRemoteUrls(remoteUrls, subscriber)
    }

    fun uploadFile(file: String, subscriber: UploadListener): Boolean =
        uploadInterface.uploadFile(file, subscriber)
}
