package com.solrodor.knight.models

import java.io.Serializable

/**
 * 取消详情
 */
data class CancelInfo(val cancel_time: Long, val reason: String, val cancel_platform: String? = "") : Serializable
