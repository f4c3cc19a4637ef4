package com.solrodor.multishootcamera.model

import java.util.LinkedList

/**
 * Records the remote URL of the picture taken at local; a picture not in the list is added.
 */
fun LinkedList<PicUrlData>.add(local: String, remote: String?) {
    val pic = firstOrNull { it.local == local }
    if (pic != null) {
        pic.remote = remote
    } else {
        add(PicUrlData(local, remote))
    }
}

/**
 * Removes the picture taken at local.
 */
fun LinkedList<PicUrlData>.remove(local: String): Boolean = removeAll { it.local == local }

/**
 * How many pictures are uploaded (have a remote URL).
 */
fun getRemoteUrlSize(pics: List<PicUrlData>): Int = pics.count { !it.remote.isNullOrEmpty() }

/**
 * The remote URLs of the uploaded pictures, in list order.
 */
fun getRemoteUrlArray(pics: List<PicUrlData>): Array<String> =
        pics.mapNotNull { it.remote }.filter { it.isNotEmpty() }.toTypedArray()
