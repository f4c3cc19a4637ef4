package com.solrodor.knight.models

/**
 * Declaration order matches value, so each ordinal equals value minus one.
 */
enum class BusinessType(val value: Int) {
    JikeSong(1), JiSong(2)
}
