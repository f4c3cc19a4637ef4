package com.solrodor.knight.models

import java.io.Serializable

/**
 * 完成详情
 */
data class CompleteInfo(
    val is_time_out: Int,//是否超时
    val used_time: Long,
    val arrive_over_time: Long,
    val complete_over_time: Long,
    val arrive_time: Long,
    val finish_time: Long
) : Serializable
