/*
 * Bundles an optional transfer number config with a list of transfer reasons. Both start as null.
 */
package com.solrodor.knight.models

class OrderTransferModel {
    var transfer_config: OrderTransferNumberModel? = null
    var transfer_reason: List<OrderTransferReasonModel>? = null
}
