/*
 * Carries only the order id for the pay cost list request; its params map comes from
 * RequestParamBase.
 */
package com.solrodor.knight.order.task

import com.solrodor.knight.models.RequestParamBase

data class PayConstParam(val order_id: String
) : RequestParamBase()
