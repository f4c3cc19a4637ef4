/*
 * Pairs a key and value with a nullable end time and reason, plus a mutable selection flag that
 * starts false.
 */
package com.solrodor.knight.models

data class Data(
    val key: String,
    val value: String,
    var end_time: Long?,
    var reason: String?,
    var isSelected: Boolean = false
)
