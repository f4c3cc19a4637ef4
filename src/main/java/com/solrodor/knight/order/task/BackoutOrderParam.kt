/*
 * Carries the order id, order status and reason text for a BackoutOrderTask request.
 */
package com.solrodor.knight.order.task

import com.solrodor.knight.models.RequestParamBase

data class BackoutOrderParam(val order_id: String,
                             val order_status: String,
                             val reason: String) : RequestParamBase()
