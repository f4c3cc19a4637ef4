/*
 * Models an order-list response as Serializable data: grouped orders, grab ids, transfer lists,
 * confirm messages, a credit notice and an empty-run guide. Most properties have private setters,
 * so other code can only read them. Gson still fills them, because it sets fields by reflection.
 * The nested ConfirmOrders class pairs each message list with an ids string, and Data holds the
 * guide's flag and count.
 */
package com.solrodor.knight.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class OrderlistModel : Serializable {

    /**
     * This is the only top-level property with a public setter. Each inner list is one group of
     * orders.
     */
    var group_list: MutableList<List<Order>>? = null

    @SerializedName(value = "grab_order_ids")
    var grabOrderIds: String? = null
        private set

    @SerializedName(value = "transfering_list")
    var transferingList: ArrayList<Order>? = null
        private set

    @SerializedName(value = "new_transfer_list")
    var newTransferList: ArrayList<Order>? = null
        private set

    var confirm_list: ConfirmOrders? = null
        private set

    var credit_notice_str: String? = null
        private set

    var empty_run_guide: Data? = null
        private set

    /**
     * Each message list has a matching ids string field, and all of them are nullable.
     */
    class ConfirmOrders {
        var new_order_message_list: MutableList<Order>? = null
            private set

        var cancel_order_message_list: MutableList<Order>? = null
            private set

        var recall_order_message_list: MutableList<Order>? = null
            private set

        var new_order_message_ids: String? = null
            private set

        var cancel_order_message_ids: String? = null
            private set

        var recall_order_message_ids: String? = null
            private set

        var fail_transfer_messge_list: MutableList<Order>? = null
            private set

        var fail_transfer_message_ids: String? = null
            private set

        var success_transfer_message_list: MutableList<Order>? = null
            private set

        var success_transfer_message_ids: String? = null
            private set
    }

    class Data {
        var is_show_emptyrunguide: String? = null
        /**
         * Defaults to 0 when the JSON omits it.
         */
        var shop_order_num: Int = 0
    }
}
