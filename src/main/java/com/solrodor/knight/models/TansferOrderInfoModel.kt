/*
 * Carries one order-transfer record that Gson fills through the SerializedName keys: the from and
 * to riders' id, phone and name, a time span, a reason, and a separate rider's details.
 */
package com.solrodor.knight.models

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class TansferOrderInfoModel : Serializable {

    @SerializedName("from_rider_id")
    var fromRid: String? = ""

    @SerializedName("to_rider_id")
    var toRid: String? = ""

    @SerializedName("from_rider_phone")
    var fromRPhone: String? = ""

    @SerializedName("to_rider_phone")
    var toRPhone: String? = ""

    /**
     * Begin and end times stay 0 when the JSON omits them.
     */
    @SerializedName("begin_time")
    var beginTime: Long = 0L

    @SerializedName("end_time")
    var endTime: Long = 0L

    @SerializedName("from_rider_name")
    var fromRName: String? = ""

    @SerializedName("to_rider_name")
    var toRName: String? = ""

    @SerializedName("reason")
    var reason: String? = ""

    /**
     * Unlike the from/to fields above, these three are declared non-null.
     */
    @SerializedName("rider_id")
    var riderId: String = ""

    @SerializedName("phone_number")
    var riderPhone: String = ""

    @SerializedName("rider_name")
    var riderName: String = ""
}
