/*
 * Requests a one-pay code URL from rider/getonepaycodeurl. The form is built from
 * GetOnePayParam.params, and the reply is read as GetOnePayUrlModel. execute only forwards to
 * request.
 */
package com.solrodor.knight.order.task

import com.solrodor.knight.models.GetOnePayUrlModel
import com.solrodor.knight.net.MotherModel
import com.solrodor.knight.net.ReadKnightRxHttpTask
import com.solrodor.knight.util.RequestHelper
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import retrofit2.http.QueryMap
import rx.Observable

class GetOnePayCodeTask : ReadKnightRxHttpTask<GetOnePayCodeTask.Service, GetOnePayUrlModel>() {
    interface Service {
        @FormUrlEncoded
        @POST("rider/getonepaycodeurl")
        fun getData(@QueryMap queryMap: Map<String, String>,
                    @FieldMap field: Map<String, String>): Observable<MotherModel<GetOnePayUrlModel>>
    }

    companion object {
        /**
         * This is an alias for request with identical arguments.
         */
        fun execute(param: GetOnePayParam, callback: (MotherModel<GetOnePayUrlModel>?) -> Unit) = request(param, callback)

        fun request(param: GetOnePayParam, callback: (MotherModel<GetOnePayUrlModel>?) -> Unit) {
            // Each call creates a fresh task. Naming callback leaves RequestHelper's third
            // parameter at its default, and the callback may receive null.
            RequestHelper.request(param.params, GetOnePayCodeTask(), callback = callback)
        }
    }
}
