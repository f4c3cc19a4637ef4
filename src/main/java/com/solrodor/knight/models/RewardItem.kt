/*
 * Serializable pair of one reward item's description text and integer amount.
 */
package com.solrodor.knight.models

import java.io.Serializable

data class RewardItem(
        val item_desc: String,
        val item_amount: Int
):Serializable
