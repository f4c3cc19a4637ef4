/*
 * Request parameters holding an order id and its pay result id.
 */
package com.solrodor.knight.order.task

import com.solrodor.knight.models.RequestParamBase

data class PayResultParam(val order_id:String, val pay_result_id:String) : RequestParamBase()
