/*
 * Submits a rider's pickup of an order. The companion passes the parameter's params and a new task
 * to RequestHelper.request, which reports the result to the callback as a nullable MotherModel of
 * String. Service defines the form-encoded POST to rider/pickuporder.
 */
package com.solrodor.knight.order.task

import com.solrodor.knight.net.MotherModel
import com.solrodor.knight.net.WriteKnightRxHttpTask
import com.solrodor.knight.util.RequestHelper
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import retrofit2.http.QueryMap
import rx.Observable

/**
 * 骑士接单
 */
class PickupOrderTask : WriteKnightRxHttpTask<PickupOrderTask.Service, String>() {

    interface Service {
        /**
         * FieldMap parameters require form encoding under Retrofit.
         */
        @FormUrlEncoded
        @POST("rider/pickuporder")
        fun pickupOrder(@QueryMap queryParamter : Map<String, String>,
                        @FieldMap requestParamter: Map<String, String>): Observable<MotherModel<String>>
    }

    companion object {
        /**
         * Only delegates to submit, so both calls behave the same.
         */
        fun execute(param: PickupOrderParam, callback: (MotherModel<String>?) -> Unit) = submit(param, callback)

        fun submit(param: PickupOrderParam,callback: (MotherModel<String>?) -> Unit){
            // Each call creates a fresh task instance.
            RequestHelper.request(param.params, PickupOrderTask(), callback)
        }
    }


}
