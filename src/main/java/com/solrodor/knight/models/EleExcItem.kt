/*
 * Pairs an item description with an integer item_check value for that item.
 */
package com.solrodor.knight.models

data class EleExcItem(
    val item_desc: String,
    val item_check: Int
)
