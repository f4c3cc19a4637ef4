/*
 * Binds ReadKnightRxHttpTask to one Retrofit endpoint, rider/getexceptionconfignew, and reads its
 * reply as MotherModel<OrderExceptionModel>.
 */
package com.solrodor.knight.order.task

import com.solrodor.knight.models.OrderExceptionModel
import com.solrodor.knight.net.MotherModel
import com.solrodor.knight.net.ReadKnightRxHttpTask
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import retrofit2.http.QueryMap
import rx.Observable

class GetExceptionConfigTask : ReadKnightRxHttpTask<GetExceptionConfigTask.Service, OrderExceptionModel>() {
    /**
     * The form-encoded POST sends each query map entry as a URL parameter and each field map entry
     * as a form field. Retrofit rejects a form-encoded method that has no field parameter.
     */
    interface Service {
        @FormUrlEncoded
        @POST("rider/getexceptionconfignew")
        fun getData(@QueryMap queryMap: Map<String, String>,
                    @FieldMap field: Map<String, String>): Observable<MotherModel<OrderExceptionModel>>
    }

}
