/*
 * Price request parameters with order id, weight, user address and coordinates; declared value and
 * goods type may be null.
 */
package com.solrodor.knight.order.task

import com.solrodor.knight.models.RequestParamBase

open class PriceSendAddressParam(
    val order_id:String,
    val weight:String,
    val user_address:String,
    val user_lng:String,
    val user_lat:String,
    val declared_value:String? = null,
    val goods_type:String? = null
    ) : RequestParamBase()
