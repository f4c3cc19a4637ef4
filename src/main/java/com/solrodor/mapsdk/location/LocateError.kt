package com.solrodor.mapsdk.location

/**
 * The error kind handed to LocationListener.onLocateError; callers name it LocationError or
 * LocateError, both are LocateErrorType.
 */
typealias LocationError = LocateErrorType
typealias LocateError = LocateErrorType
