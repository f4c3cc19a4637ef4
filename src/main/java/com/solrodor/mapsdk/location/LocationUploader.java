package com.solrodor.mapsdk.location;

import java.util.List;

/**
 * Set on SFLocationManager with setLocationUploader: while needUpload() is true every fix is added to
 * the manager's location cache and the cache is handed to onLocationUpload; the uploader decides when
 * a batch is sent and removes the sent points from the cache itself.
 */
public abstract class LocationUploader {

    public abstract boolean needUpload();

    public abstract void onLocateError(LocateErrorType type, String msg);

    public abstract void onLocationUpload(List<SFLocation> cache, SFLocationUploadListener listener);
}
