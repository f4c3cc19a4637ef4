/*
 * Posts a corrected location for an order to rider/elemelocationadjust and reads a FixAddressModel
 * inside MotherModel. One constructor takes nothing; the other takes seven values and writes them
 * into the inherited formParams map, so that form can be sent without further setup.
 */
package com.solrodor.knight.order.task

import com.solrodor.knight.models.FixAddressModel
import com.solrodor.knight.net.MotherModel
import com.solrodor.knight.net.WriteKnightRxHttpTask
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import retrofit2.http.QueryMap
import rx.Observable

class ElemeLocationCorrectTask : WriteKnightRxHttpTask<
        ElemeLocationCorrectTask.Service, FixAddressModel> {

    /**
     * The no-argument form leaves formParams as the base class builds it.
     */
    constructor() : super()
    /**
     * Delegating to this() first gets the base class set up before the seven puts touch
     * formParams.
     */
    constructor(orderId: String, orderStatus: String, deliveryType: String, newPoiName: String, newAddress: String, lat: String, lng: String) : this() {
        formParams.apply {
            put("order_id", orderId)
            put("order_status", orderStatus)
            put("delivery_type", deliveryType)
            put("new_poi_name", newPoiName)
            put("new_address", newAddress)
            // Arguments come as lat then lng but each goes to its own key, so the put order does
            // not matter; swapping the two arguments at a call site would swap the coordinates.
            put("new_lng", lng)
            put("new_lat", lat)
        }
    }

    interface Service {
        @POST("rider/elemelocationadjust")
        @FormUrlEncoded
        fun getData(
                @QueryMap queryParams: MutableMap<String, String>,
                @FieldMap formParams: MutableMap<String, String>
        ): Observable<MotherModel<FixAddressModel>>
    }
}
