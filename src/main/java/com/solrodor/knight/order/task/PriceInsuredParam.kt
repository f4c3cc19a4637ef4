package com.solrodor.knight.order.task

import com.solrodor.knight.models.RequestParamBase

/**
 * 下单价格修改子目录 是否保价
 */
open class PriceInsuredParam(
    val order_id:String,
    val weight:String,
    val declared_value:String,
    val goods_type:String,
    val user_address:String? = null,
    val user_lng:String? = null,
    val user_lat:String? = null
    ) : RequestParamBase()
