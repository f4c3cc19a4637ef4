package com.solrodor.mapsdk.location;

/**
 * Receives the fixes and locate errors of SFLocationManager, on the main thread.
 */
public interface LocationListener {

    void onReceivedLocation(SFLocation location);

    void onLocateError(LocateErrorType type, String message);
}
