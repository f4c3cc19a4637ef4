/*
 * Request parameters that hold only an order id. The class is open rather than a data class, so it
 * can be subclassed.
 */
package com.solrodor.knight.order.task

import com.solrodor.knight.models.RequestParamBase

open class GetInsuredConstParam(val order_id: String) : RequestParamBase()
