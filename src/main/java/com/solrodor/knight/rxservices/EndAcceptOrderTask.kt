/*
 * Write task for POST rider/endacceptorder returning a MotherModel of String as an rx Observable.
 * Query-map entries go into the URL, and the read-only form map is form-encoded into the body.
 */
package com.solrodor.knight.rxservices

import com.solrodor.knight.net.MotherModel
import com.solrodor.knight.net.WriteKnightRxHttpTask
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import retrofit2.http.QueryMap
import rx.Observable

class EndAcceptOrderTask : WriteKnightRxHttpTask<EndAcceptOrderTask.RxHttpService, String>() {

    interface RxHttpService {
        @FormUrlEncoded
        @POST("rider/endacceptorder")
        fun endAcceptOrder(@QueryMap queryMap: MutableMap<String, String>,
                           @FieldMap formParams: Map<String, String>): Observable<MotherModel<String>>
    }
}
