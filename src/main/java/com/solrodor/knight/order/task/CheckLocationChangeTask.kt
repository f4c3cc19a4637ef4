/*
 * Sends an order's id, status and delivery type in a form POST to rider/elemelocationchangecheck
 * and gets back a Boolean inside MotherModel. The form mirrors CheckLocationAdjustTask; only the
 * endpoint path differs.
 */
package com.solrodor.knight.order.task

import com.solrodor.knight.net.MotherModel
import com.solrodor.knight.net.ReadKnightRxHttpTask
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import retrofit2.http.QueryMap
import rx.Observable

class CheckLocationChangeTask(orderId: String, orderStatus: String, deliveryType: String) :
        ReadKnightRxHttpTask<CheckLocationChangeTask.Service, Boolean>() {

    /**
     * Filling formParams in init means no setter call is needed before the task runs; all three
     * arguments are non-null Strings.
     */
    init {
        formParams.apply {
            put("order_id", orderId)
            put("order_status", orderStatus)
            put("delivery_type", deliveryType)
        }
    }

    interface Service {
        @POST("rider/elemelocationchangecheck")
        @FormUrlEncoded
        fun checkContactFailed(
                @QueryMap queryParams: MutableMap<String, String>,
                @FieldMap formParams: MutableMap<String, String>
        ): Observable<MotherModel<Boolean>>
    }
}
