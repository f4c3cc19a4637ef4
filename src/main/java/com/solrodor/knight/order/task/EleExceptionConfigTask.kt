/*
 * Declares a read task that fetches an EleExceptConfigModel from rider/getelemeexceptionconfig
 * with a form-encoded POST. It adds no form fields itself and has only the default constructor.
 */
package com.solrodor.knight.order.task

import com.solrodor.knight.models.EleExceptConfigModel
import com.solrodor.knight.net.MotherModel
import com.solrodor.knight.net.ReadKnightRxHttpTask
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import retrofit2.http.QueryMap
import rx.Observable

class EleExceptionConfigTask : ReadKnightRxHttpTask<
        EleExceptionConfigTask.Service, EleExceptConfigModel>() {
    interface Service {
        /**
         * Although the task reads data, the request is a POST, so any fields go in the form body,
         * not the query.
         */
        @POST("rider/getelemeexceptionconfig")
        @FormUrlEncoded
        fun getData(
                @QueryMap queryParams: MutableMap<String, String>,
                @FieldMap formParams: MutableMap<String, String>
        ): Observable<MotherModel<EleExceptConfigModel>>
    }
}
