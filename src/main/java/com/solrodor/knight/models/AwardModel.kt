package com.solrodor.knight.models

/**
 * 奖惩查询
 */

data class AwardModel(
    var reward: ArrayList<AwardItemData>?
)
