package com.solrodor.knight.models

import com.google.gson.annotations.SerializedName

/**
 * 通用配置类
 */
data class AppConfigModel(
    @SerializedName("register_h5_url")
    val registerH5Url: String?,
    @SerializedName("health_card_h5_url")
    val healthCardH5Url: String?
)
