package com.solrodor.knight.models

/**
 * 代收货款列表
 */
data class CreditListModel(
    var total: String?,
    var credit_list: List<CollectPaymentDetailItemModel>?
)
