/*
 * Holds the fields sent to update a rider's health certificate; the authority is optional and
 * defaults to null.
 */
package com.solrodor.knight.my.tasks

import com.solrodor.knight.models.RequestParamBase

data class SubmitRiderHealthCertificateParam(
        val health_card_date: String, // 有效期时间
        val health_card: String, // 健康证编号
        val pic_urls: String, // 图片
        val health_card_authority: String? = null // 发证机关
) : RequestParamBase()
