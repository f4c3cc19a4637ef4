package com.solrodor.knight.order.task

import com.solrodor.knight.models.RequestParamBase

/**
 * 下单价格修改子目录 重量
 */
open class PriceWeightParam(
    val order_id: String,
    val weight: String,
    val user_address: String? = null,
    val user_lng: String? = null,
    val user_lat: String? = null,
    val declared_value: String? = null,
    val goods_type: String? = null
) : RequestParamBase()
