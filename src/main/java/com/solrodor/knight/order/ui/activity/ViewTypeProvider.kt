/*
 * Gives each adapter item a row type and a layout: rider data is type 1 with the rider row, any
 * String is type 3 with the error view, and anything else, null included, is type 2 with the empty
 * layout.
 */
package com.solrodor.knight.order.ui.activity

import com.solrodor.commonui.widget.recyclerview.ViewTypeResolver
import com.solrodor.knight.R
import com.solrodor.knight.models.OrderTransferRiderModel

class ViewTypeProvider : ViewTypeResolver<Any> {
    override fun typeOf(position: Int, data: Any?): Int {
        return when (data) {
            is OrderTransferRiderModel.Data -> 1
            is String -> 3
            else -> 2
        }
    }

    override fun typeAt(viewType: Int): Int {
        return when (viewType) {
            1 -> R.layout.item_order_transfer_rider_layout
            3 -> R.layout.base_error_view_layout
            else -> R.layout.base_empty_layout
        }
    }
}
