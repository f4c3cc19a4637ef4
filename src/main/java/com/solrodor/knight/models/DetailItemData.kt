/*
 * Pairs one item's description text with an integer amount value.
 */
package com.solrodor.knight.models

data class DetailItemData(val item_desc: String,
                          val item_amount: Int)
