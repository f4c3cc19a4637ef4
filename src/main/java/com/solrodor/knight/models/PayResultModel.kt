/*
 * Pairs a nullable payresult string with a time_interval integer.
 */
package com.solrodor.knight.models

data class PayResultModel(
    val payresult: String?,
    val time_interval: Int
)
