/*
 * Declares a form-encoded Retrofit POST built on the write task base. It sends a query map and
 * form fields and emits a PayUrlModel wrapped in MotherModel as an RxJava Observable.
 */
package com.solrodor.knight.insurance.task

import com.solrodor.knight.models.PayUrlModel
import com.solrodor.knight.net.MotherModel
import com.solrodor.knight.net.WriteKnightRxHttpTask
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import retrofit2.http.QueryMap
import rx.Observable

class PayInsuranceTask : WriteKnightRxHttpTask<PayInsuranceTask.Service, PayUrlModel>() {

    interface Service {
        @FormUrlEncoded
        @POST("rider/afterpayinsurance")
        fun submitData(@QueryMap query: Map<String, String?>, @FieldMap params: Map<String, String>): Observable<MotherModel<PayUrlModel>>
    }
}
