/*
 * Sends a rider's exception report for an order as a form-encoded POST to
 * rider/addexceptionlognew. Callers pass an AddExceptionParam to addExceptionLog, which hands the
 * param's params and a new task to RequestHelper.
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
 * [ 添加异常信息 ]
 */
class AddExceptionLogTask : WriteKnightRxHttpTask<AddExceptionLogTask.Service, String>() {

    interface Service {
        @FormUrlEncoded
        @POST("rider/addexceptionlognew")
        fun addLog(@QueryMap query: Map<String, String>,
                   @FieldMap parameter: Map<String, String>): Observable<MotherModel<String>>

    }

    companion object {
        /**
         * Each call builds a fresh task. The callback type allows a null model, so callers must
         * handle that case.
         */
        fun addExceptionLog(param: AddExceptionParam,
                            callback: (MotherModel<String>?) -> Unit) {
            RequestHelper.request(param.params, AddExceptionLogTask(), callback = callback)
        }
    }

}
