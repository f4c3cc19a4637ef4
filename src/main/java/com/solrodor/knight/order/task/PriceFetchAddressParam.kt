/*
 * Price request parameters with order id, weight, shop address and coordinates; declared value and
 * goods type may be null.
 */
package com.solrodor.knight.order.task

import com.solrodor.knight.models.RequestParamBase

open class PriceFetchAddressParam(
    val order_id: String,
    val weight: String,
    val shop_address: String,
    val shop_lng: String,
    val shop_lat: String,
    val declared_value: String? = null,
    val goods_type: String? = null
) : RequestParamBase()
