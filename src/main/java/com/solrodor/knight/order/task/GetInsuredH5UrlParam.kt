/*
 * Request parameters carrying the goods type, which GetInsuredH5UrlTask sends.
 */
package com.solrodor.knight.order.task

import com.solrodor.knight.models.RequestParamBase

data class GetInsuredH5UrlParam(val goods_type: String) : RequestParamBase()
