/*
 * Holds a virtual phone number and an is_confuse_toast flag kept as an Int.
 */
package com.solrodor.knight.models

data class VirtualPhoneModel(
    val virtual_phone: String?,
    val is_confuse_toast: Int
)
