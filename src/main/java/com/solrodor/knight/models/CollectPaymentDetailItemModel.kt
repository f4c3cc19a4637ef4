package com.solrodor.knight.models

/**
 * 代收货款明细项
 */
data class CollectPaymentDetailItemModel(
    var trade_id: String?,
    var trade_type: String?,
    var trade_time: String?,
    var order_id: String?,
    var trade_amount: String?,
    var trade_status: String?
)
