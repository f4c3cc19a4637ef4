/*
 * Carries the values CompleteOrderTask.submit sends through the params map from RequestParamBase;
 * is_force defaults to "0" and the five optional fields default to null.
 */
package com.solrodor.knight.order.task

import com.solrodor.knight.models.RequestParamBase

data class CompleteOrderParam(
       val order_id: String,
       val order_status: String,
       val is_force: String = "0",
       val customer_code: String? = null,
       val company_name: String? = null,
       val settlement_type: String? = null,
       val pic_urls: String? = null,
       val unpaid_money: String? = null
) : RequestParamBase()
