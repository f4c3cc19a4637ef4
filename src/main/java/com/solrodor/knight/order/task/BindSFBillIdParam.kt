/*
 * Pairs a bill id with the order it is to be bound to, for BindSFBillIdTask.
 */
package com.solrodor.knight.order.task

import com.solrodor.knight.models.RequestParamBase

data class BindSFBillIdParam(val sf_bill_id: String,
                             val order_id: String) : RequestParamBase()
