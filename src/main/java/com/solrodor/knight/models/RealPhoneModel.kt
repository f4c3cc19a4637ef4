/*
 * Holds a single nullable real_phone string.
 */
package com.solrodor.knight.models

data class RealPhoneModel(
    val real_phone: String?,
)
