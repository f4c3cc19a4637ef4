/*
 * Maps list items to view types and view types to layouts for a multi-type list: a MenuBean shows
 * the empty-state layout, a map Tip shows the POI row, and a String or any other item shows the
 * error layout. Unknown type numbers also fall back to the error layout.
 */
package com.solrodor.knight.order.ui.activity

import com.amap.api.services.help.Tip
import com.solrodor.commonui.widget.recyclerview.ViewTypeResolver
import com.solrodor.knight.R
import com.solrodor.knight.bean.MenuBean

class ItemLayoutProvider internal constructor() : ViewTypeResolver<Any>  {
    companion object {
        val TYPE_ERROR = 1
        val TYPE_EMPTY = 0
        val TYPE_POI = 2
    }
    
    override fun typeAt(type: Int): Int {
        return when (type) {
            TYPE_EMPTY -> R.layout.base_empty_layout
            TYPE_ERROR -> R.layout.base_error_view_layout
            TYPE_POI -> R.layout.item_order_ele_search_poi_layout
            else -> R.layout.base_error_view_layout
        }
    }
    
    override fun typeOf(position: Int, item: Any?): Int {
        return when (item) {
            is MenuBean -> TYPE_EMPTY
            is String -> TYPE_ERROR
            is Tip -> TYPE_POI
            else -> TYPE_ERROR
        }
    }
}
