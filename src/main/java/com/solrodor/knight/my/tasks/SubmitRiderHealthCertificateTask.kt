/*
 * Updates a rider's health certificate by posting the fields of a
 * SubmitRiderHealthCertificateParam to rider/modifyhealthcardinfo. The payload type is Any, so the
 * callback gets only the MotherModel wrapper, or null.
 */
package com.solrodor.knight.my.tasks

import com.solrodor.knight.net.MotherModel
import com.solrodor.knight.net.WriteKnightRxHttpTask
import com.solrodor.knight.util.RequestHelper
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import retrofit2.http.QueryMap
import rx.Observable

class SubmitRiderHealthCertificateTask : WriteKnightRxHttpTask<SubmitRiderHealthCertificateTask.Service, Any>() {
    interface Service {
        /**
         * 修改骑手健康证信息
         */
        @FormUrlEncoded
        @POST("rider/modifyhealthcardinfo")
        fun execute(@QueryMap queryParams: Map<String, String>,
                    @FieldMap formParams: Map<String, String>): Observable<MotherModel<Any>>
    }

    companion object {
        /**
         * 修改骑手健康证信息
         */
        fun submit(param: SubmitRiderHealthCertificateParam, callback: (MotherModel<Any>?) -> Unit) {
            // The form fields come from the param's getParams, inherited from RequestParamBase,
            // and each call uses a new task instance.
            RequestHelper.request(param.getParams(), SubmitRiderHealthCertificateTask(), callback)
        }
    }
}
