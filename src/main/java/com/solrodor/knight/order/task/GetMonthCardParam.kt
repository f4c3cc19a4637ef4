/*
 * Parameters for GetMonthCardInfoTask: an order id and a customer code, both required.
 */
package com.solrodor.knight.order.task

import com.solrodor.knight.models.RequestParamBase

data class GetMonthCardParam(val order_id: String /* order id */,
                             val customer_code: String /* 客户编码 */) : RequestParamBase()
