/*
 * Upload backend contract; UploadManager forwards submitRemoteUrls and uploadFile to an
 * implementation.
 */
package com.solrodor.multishootcamera

interface UploadInterface {


    fun submitRemoteUrls(remoteUrls: Array<String>, subscriber: UploadCallback)

    fun uploadFile(file: String, subscriber: UploadListener): Boolean

    fun stopUpload()
}
