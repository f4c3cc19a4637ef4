/*
 * Maps a JSON rider_list array to Data entries through Gson SerializedName keys, which rename
 * snake_case keys to camelCase properties.
 */
package com.solrodor.knight.models

import com.google.gson.annotations.SerializedName

class OrderTransferRiderModel {

    /**
     * Stays null when the JSON has no rider_list key.
     */
    @SerializedName(value = "rider_list")
    var list: List<Data>? = null

    class Data {
        @SerializedName(value = "rider_id")
        var riderId: String = ""

        @SerializedName(value = "rider_name")
        var riderName: String = ""

        @SerializedName(value = "rider_phone")
        var riderPhone: String = ""

        @SerializedName(value = "work_status")
        var workStatus: String = ""

    }
}
