/*
 * Serializable reward totals, with a nullable burst reward and a nullable list of detail items.
 */
package com.solrodor.knight.models

import java.io.Serializable

data class RewardInfo(
        var settlement_reward: Int = 0,
        var burst_reward: Int? = 0,
        val detail: List<RewardItem>? = null

):Serializable
