/*
 * Holds a nullable list of Order items with count, page size, search text and id fields.
 */
package com.solrodor.knight.models

/**
 * Omitted arguments give market_type "1" and can_enter_detail "0"; every other field defaults to
 * null.
 */
data class GrabListModel(val grab_count: Int? = null,
                         val perpage: Int? = null,
                         val search_text: String? = null,
                         val order_ids: String? = null,
                         val grab_list: MutableList<Order>? = null,
                         val market_type: String? = "1",
                         val can_enter_detail: String? = "0",
                         val time_interval: Long? = null
)
