/*
 * Carries the order id and the two reward values for a grab request; the params map read by
 * callers comes from RequestParamBase.
 */
package com.solrodor.knight.order.task

import com.solrodor.knight.models.RequestParamBase

data class GrabOrderParam(val order_id: String,
                          val settlement_reward: String,
                          val burst_reward: String
) : RequestParamBase()
