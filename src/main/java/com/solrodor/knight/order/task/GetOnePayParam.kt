/*
 * Parameters for GetOnePayCodeTask. Order id, unpaid money, weight and pay type are required, and
 * the seven other fields default to null.
 */
package com.solrodor.knight.order.task

import com.solrodor.knight.models.RequestParamBase

/**
 * Amounts, weight and coordinates are strings, so no parsing or rounding happens here. They go out
 * in whatever format the caller gives.
 */
data class GetOnePayParam(val order_id: String,
                          val unpaid_money: String /* 未支付金额 */,
                          val weight: String,
                          val pay_type: String,
                          val pic_urls: String? = null,
                          val declared_value: String? = null /* 保价金额 */,
                          val goods_type: String? = null,
                          val sf_bill_id: String? = null,
                          val user_address: String? = null,
                          val user_lat: String? = null,
                          val user_lng: String? = null) : RequestParamBase()
