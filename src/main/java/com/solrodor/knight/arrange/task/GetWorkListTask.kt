/*
 * Fetches the work list as an ArrangeModel through a form-encoded POST to rider/getworklist.
 * loadWorkList is the entry point: it builds default request params and passes them, a new task
 * and the callback to RequestHelper.
 */
package com.solrodor.knight.arrange.task

import com.solrodor.knight.models.ArrangeModel
import com.solrodor.knight.models.RequestParamBase
import com.solrodor.knight.net.MotherModel
import com.solrodor.knight.net.ReadKnightRxHttpTask
import com.solrodor.knight.util.RequestHelper
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import retrofit2.http.QueryMap
import rx.Observable

class GetWorkListTask : ReadKnightRxHttpTask<GetWorkListTask.Service, ArrangeModel>() {

    interface Service {
        @FormUrlEncoded
        @POST("rider/getworklist")
        fun getWorkList(@QueryMap p: Map<String, String>, @FieldMap f: Map<String, String>): Observable<MotherModel<ArrangeModel>>
    }

    companion object {
        /**
         * The callback receives a nullable MotherModel, so callers must handle null.
         */
        fun loadWorkList(callback: (MotherModel<ArrangeModel>?) -> Unit) {
            RequestHelper.request(RequestParamBase().params, GetWorkListTask(), callback = callback)

        }
    }

}
