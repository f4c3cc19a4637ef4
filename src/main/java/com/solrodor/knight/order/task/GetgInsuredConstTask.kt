/*
 * Wraps the rider/getinsuredconst endpoint as a read task and gives callers a static entry point.
 * execute forwards to request, which passes the parameter object's params map and a new task to
 * RequestHelper.request together with the callback. The callback receives a nullable
 * MotherModel<InsuredConstModel>.
 */
package com.solrodor.knight.order.task

import com.solrodor.knight.models.InsuredConstModel
import com.solrodor.knight.net.MotherModel
import com.solrodor.knight.net.ReadKnightRxHttpTask
import com.solrodor.knight.util.RequestHelper
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import retrofit2.http.QueryMap
import rx.Observable

class GetgInsuredConstTask : ReadKnightRxHttpTask<GetgInsuredConstTask.Service, InsuredConstModel>() {
    interface Service {
        @FormUrlEncoded
        @POST("rider/getinsuredconst")
        fun getData(@QueryMap queryParams: Map<String, String>,
                    @FieldMap fieldParams: Map<String, String>): Observable<MotherModel<InsuredConstModel>>
    }

    companion object {
        /**
         * execute takes the same arguments as request and does exactly what request does.
         */
        fun execute(param: GetInsuredConstParam, callback: (MotherModel<InsuredConstModel>?) -> Unit) = request(param, callback)

        fun request(param: GetInsuredConstParam, callback: (MotherModel<InsuredConstModel>?) -> Unit) {
            // A new task instance is built for each call, so no task object is reused across
            // requests.
            RequestHelper.request(param.params, GetgInsuredConstTask(), callback)
        }
    }
}
