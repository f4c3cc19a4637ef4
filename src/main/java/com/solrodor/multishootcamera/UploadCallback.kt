/*
 * Marker interface with no members, handed to submitRemoteUrls as its subscriber.
 */
package com.solrodor.multishootcamera

interface UploadCallback
