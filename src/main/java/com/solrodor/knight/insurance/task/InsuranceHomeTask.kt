/*
 * Declares the Retrofit endpoint for the insurance home summary. It sends a form-encoded POST with
 * a query map and a form-field map and returns InsuranceModel wrapped in MotherModel as an RxJava
 * Observable.
 */
package com.solrodor.knight.insurance.task

import com.solrodor.knight.models.InsuranceModel
import com.solrodor.knight.net.MotherModel
import com.solrodor.knight.net.ReadKnightRxHttpTask
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import retrofit2.http.QueryMap
import rx.Observable

class InsuranceHomeTask : ReadKnightRxHttpTask<InsuranceHomeTask.Service, InsuranceModel>() {

    interface Service {
        @FormUrlEncoded
        @POST("rider/insurancehome")
        fun getData(@QueryMap query: Map<String, String?>, @FieldMap params: Map<String, String>): Observable<MotherModel<InsuranceModel>>
    }
}
