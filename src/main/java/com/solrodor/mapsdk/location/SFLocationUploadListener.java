package com.solrodor.mapsdk.location;

/**
 * Told by the uploader whether a batch handed to LocationUploader.onLocationUpload reached the server.
 */
public interface SFLocationUploadListener {

    void onUploadResult(boolean success);
}
