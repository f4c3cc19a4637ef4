/*
 * Carries a network-upload interval, default 300, and an optional domain list, null by default.
 */
package com.solrodor.knight.models

data class UploadNetModel(
    val time_interval: Int = 300,
    val domain_list: List<String>? = null
)
