package com.solrodor.mapsdk.location;

/**
 * Why a fix could not be had from the host's location service.
 */
public enum LocateErrorType {
    /** The app may not read the position (location permission not granted). */
    LOCATE_NO_PERMISSION,
    /** No location provider (GPS / network) is switched on. */
    LOCATE_SERVICE_DISABLED
}
