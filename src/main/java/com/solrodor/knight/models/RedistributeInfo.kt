/*
 * Serializable redistribution record: its time, an optional reason, and nullable rider name and
 * phone.
 */
package com.solrodor.knight.models

import java.io.Serializable

data class RedistributeInfo(
    val redistribute_time: Long,
    val reason: String = "",
    val rider_name: String? = "",
    val rider_phone: String? = ""
): Serializable
