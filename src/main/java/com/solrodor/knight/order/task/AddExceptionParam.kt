/*
 * Holds the fields of an exception report. Only order_id and exception_key are required, and the
 * optional fields default to null. Its inherited params are what AddExceptionLogTask sends.
 */
package com.solrodor.knight.order.task

import com.solrodor.knight.models.RequestParamBase

data class AddExceptionParam(val order_id: String,
                             val exception_key: String,
                             val new_expect_time: String? = null,
                             val other_exception_desc: String? = null,
                             val type: String? = null,
                             val pic_urls: String? = null) : RequestParamBase()
