/*
 * Read task for POST rider/getssfbindurl, typed on ShunShouFunModel. Query-map entries become URL
 * query parameters and field-map entries become form-encoded body fields. The result is an rx
 * Observable of MotherModel.
 */
package com.solrodor.knight.rxservices

import com.solrodor.knight.models.ShunShouFunModel
import com.solrodor.knight.net.MotherModel
import com.solrodor.knight.net.ReadKnightRxHttpTask
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import retrofit2.http.QueryMap
import rx.Observable

class GetSSFBindurlTask : ReadKnightRxHttpTask<GetSSFBindurlTask.Service, ShunShouFunModel>() {

    interface Service {
        @FormUrlEncoded
        @POST("rider/getssfbindurl")
        fun getData(@QueryMap queryMap: MutableMap<String, String>,
                    @FieldMap formParams: MutableMap<String, String>): Observable<MotherModel<ShunShouFunModel>>
    }
}
