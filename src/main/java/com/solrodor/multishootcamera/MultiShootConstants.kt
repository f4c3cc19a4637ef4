/*
 * Shared constants; @JvmField makes each a static field, so Java code reads them directly without
 * getters.
 */
package com.solrodor.multishootcamera

import kotlin.jvm.JvmField

object MultiShootConstants {

    @JvmField
    val cameraType = 1

    @JvmField
    val defaultCount = 1

    // default: pic.jpg
    @JvmField
    val picFileName = "pic.jpg"

    @JvmField
    val multiShootTag = "multi_shoot"

    @JvmField
    val notifySuccessAction = "notifysuccess"

    @JvmField
    val notifyCancelAction = "notifycancel"

}
