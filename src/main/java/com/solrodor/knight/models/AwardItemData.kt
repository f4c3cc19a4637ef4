package com.solrodor.knight.models

/**
 * Only subject and amount are non-null; the rest may be missing.
 */
data class AwardItemData(
    var subject: String,//奖惩名称
    var amount: Int, //金额
    var subject_desc: String?,//奖惩原因
    var subject_tip: String?,//金额描述
    var date: String?//时间
)
