/*
 * Holds a rider's health certificate details for Gson, with each @SerializedName mapping a
 * snake_case JSON key to a camelCase property.
 */
package com.solrodor.knight.models

import com.google.gson.annotations.SerializedName

/**
 * Every property is a nullable String with no default value.
 */
data class  RiderHealthCertificateDetailModel(
        @SerializedName("pic_urls")
        val picUrls: String?,
        @SerializedName("health_card_authority")
        val healthCardAuthority: String?,
        @SerializedName("health_card_date")
        val healthCardDate: String?,
        @SerializedName("health_card")
        val healthCard: String?
)
