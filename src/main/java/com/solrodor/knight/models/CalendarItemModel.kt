package com.solrodor.knight.models

import java.io.Serializable

/**
 * Data class, so equality compares all six fields, including isFill.
 */
data class CalendarItemModel(
    var time: Long,
    var week: Int,
    var title: String,
    var desc: String,
    var group: String,
    var isFill: Boolean
) : Serializable
