/*
 * Declares the Retrofit endpoint for the history insurance list. It takes a query map plus form
 * fields and emits the InsuranceListModel inside MotherModel through an RxJava Observable.
 */
package com.solrodor.knight.insurance.task

import com.solrodor.knight.models.InsuranceListModel
import com.solrodor.knight.net.MotherModel
import com.solrodor.knight.net.ReadKnightRxHttpTask
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import retrofit2.http.QueryMap
import rx.Observable

class InsuranceListTask : ReadKnightRxHttpTask<InsuranceListTask.Service, InsuranceListModel>() {

    interface Service {
        @FormUrlEncoded
        @POST("rider/gethistoryinsurancelist")
        fun getData(@QueryMap query: Map<String, String?>, @FieldMap params: Map<String, String>): Observable<MotherModel<InsuranceListModel>>
    }
}
