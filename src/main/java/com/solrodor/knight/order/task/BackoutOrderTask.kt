/*
 * Withdraws an order through a form-encoded POST to rider/recallorder. A caller builds a
 * BackoutOrderParam and calls execute or backoutOrder. Either one passes the param's params and a
 * new task to RequestHelper, which reports the MotherModel<String> result to the callback.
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
 * [ 退单 ] task
 */
class BackoutOrderTask : WriteKnightRxHttpTask<BackoutOrderTask.Service, String>() {

    interface Service {
        @FormUrlEncoded
        @POST("rider/recallorder")
        fun backoutOrder(@QueryMap query: Map<String, String>,
                         @FieldMap parameter: Map<String, String>): Observable<MotherModel<String>>

    }

    companion object {
        /**
         * execute only forwards to backoutOrder, so both entry points send the same request.
         * Behaviour changes belong in backoutOrder.
         */
        fun execute(param: BackoutOrderParam, callback: (MotherModel<String>?) -> Unit) = backoutOrder(param, callback)

        fun backoutOrder(param: BackoutOrderParam,
                         callback: (MotherModel<String>?) -> Unit) {
            RequestHelper.request(param.params, BackoutOrderTask(), callback = callback)
        }
    }

}
