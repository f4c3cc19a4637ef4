/*
 * Read task for POST rider/credithome, typed on CreditHomeModel. Query-map entries become URL
 * query parameters and field-map entries become form-encoded body fields. The result is an rx
 * Observable of MotherModel.
 */
package com.solrodor.knight.rxservices

import com.solrodor.knight.models.CreditHomeModel
import com.solrodor.knight.net.MotherModel
import com.solrodor.knight.net.ReadKnightRxHttpTask
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import retrofit2.http.QueryMap
import rx.Observable

class CredithomeTask : ReadKnightRxHttpTask<CredithomeTask.Service, CreditHomeModel>() {

    interface Service {
        @FormUrlEncoded
        @POST("rider/credithome")
        fun getCreditlist(@QueryMap queryMap: MutableMap<String, String>,
                          @FieldMap formParams: MutableMap<String, String>): Observable<MotherModel<CreditHomeModel>>
    }
}
