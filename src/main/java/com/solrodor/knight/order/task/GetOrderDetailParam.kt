/*
 * Request parameters that identify a single order by its id.
 */
package com.solrodor.knight.order.task

import com.solrodor.knight.models.RequestParamBase

data class GetOrderDetailParam(val order_id: String) : RequestParamBase()
