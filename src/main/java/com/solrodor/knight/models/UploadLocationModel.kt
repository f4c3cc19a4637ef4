/*
 * Carries how often to upload location, with an interval defaulting to 60.
 */
package com.solrodor.knight.models

data class UploadLocationModel(
    val time_interval: Int = 60
)
