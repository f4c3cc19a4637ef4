/*
 * Fetches monthly card information from rider/sfmonthlycardinfo. The payload is typed Any, so the
 * callback gets an untyped MotherModel body. execute forwards to request, which builds the call
 * from GetMonthCardParam.params.
 */
package com.solrodor.knight.order.task

import com.solrodor.knight.net.KnightOnSubscriberListener
import com.solrodor.knight.net.MotherModel
import com.solrodor.knight.net.ReadKnightRxHttpTask
import com.solrodor.knight.util.RequestHelper
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import retrofit2.http.QueryMap
import rx.Observable

class GetMonthCardInfoTask : ReadKnightRxHttpTask<GetMonthCardInfoTask.Service, Any>() {
    interface Service {
        @FormUrlEncoded
        @POST("rider/sfmonthlycardinfo")
        fun getData(@QueryMap queryMap: Map<String, String>,
                    @FieldMap field: Map<String, String>): Observable<MotherModel<Any>>
    }

    companion object {
        /**
         * This is an alias for request with identical arguments.
         */
        fun execute(param: GetMonthCardParam, callback: (MotherModel<Any>?) -> Unit) = request(param, callback)

        /**
         * Unlike the other tasks here, this one passes its own listener positionally as
         * RequestHelper's third argument. It does not take the default that the other tasks get by
         * naming only callback.
         */
        fun request(param: GetMonthCardParam, callback: (MotherModel<Any>?) -> Unit) {
            // toast strategy that shows nothing
            RequestHelper.request(param.params, GetMonthCardInfoTask(),
                    KnightOnSubscriberListener.ToastStrategyListener<Any> { }, callback)
        }
    }
}
