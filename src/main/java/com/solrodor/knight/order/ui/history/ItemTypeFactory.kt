/*
 * Maps each list item to a view type and each view type to a row layout, so that a multi-type
 * adapter can pick the layout for each row.
 */
package com.solrodor.knight.order.ui.history

import com.solrodor.commonui.widget.recyclerview.ViewTypeResolver
import com.solrodor.knight.R
import com.solrodor.knight.bean.EndBean
import com.solrodor.knight.models.OrderHistoryModel

// view types: 0 empty placeholder, 1 order item, 2 end marker
class ItemTypeFactory : ViewTypeResolver<Any> {
    /**
     * Turns a view type into its layout resource; any type other than 0, 1 or 2 falls back to the
     * order row layout.
     */
    override fun typeAt(viewType: Int): Int {
        return when (viewType) {
            1 -> R.layout.item_order_history_layout
            0 -> R.layout.base_empty_layout
            2 -> R.layout.view_end_layout
            else -> R.layout.item_order_history_layout
        }
    }

    /**
     * Picks the type from the item's class; any other object, such as a bare placeholder, maps to
     * 0.
     */
    override fun typeOf(position: Int, data: Any): Int {
        return when (data) {
            is OrderHistoryModel.Data -> 1
            is EndBean -> 2
            else -> 0
        }
    }

}
