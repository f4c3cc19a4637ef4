/*
 * Pairs list items with layouts for a recycler adapter: typeOf turns an item's class into a code,
 * and typeAt turns that code into a layout resource. The two mappings must stay in step; for
 * example, an EndBean gets 4, which typeAt maps to view_end_layout.
 */
package com.solrodor.knight

import com.solrodor.commonui.widget.recyclerview.ViewTypeResolver
import com.solrodor.knight.bean.EndBean
import com.solrodor.knight.bean.ErrorBean
import com.solrodor.knight.bean.MenuBean
import com.solrodor.knight.models.OrderTaskCardModel
import com.solrodor.knight.models.OrderlistModel

class RecyclerItemTypeResolver internal constructor() : ViewTypeResolver<Any> {

    override fun typeAt(viewType: Int): Int {
        return when (viewType) {
            1 -> R.layout.item_order_task_card_view_layout
            2 -> R.layout.base_empty_layout
            3 -> R.layout.base_error_view_layout
            4 -> R.layout.view_end_layout
            5 -> R.layout.item_rider_advise_layout
            else -> R.layout.item_group_devider
        }
    }

    /**
     * Checks run in order, so the first matching class decides the code.
     */
    override fun typeOf(position: Int, data: Any): Int {
        if (data is OrderTaskCardModel) {
            return 1
        }
        if (data is MenuBean) {
            return 2
        }
        if (data is ErrorBean) {
            return 3
        }
        if (data is EndBean) {
            return 4
        }
        if(data is OrderlistModel.Data){
            return 5
        }
        // Unmatched items get 6, which typeAt sends to its else branch, the group divider layout.
        return 6
    }
}
