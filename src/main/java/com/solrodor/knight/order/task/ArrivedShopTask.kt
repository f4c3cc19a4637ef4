/*
 * Declares the arrive-at-shop endpoint, a form-encoded POST to rider/arriveshoporder. Query
 * entries go into the URL and field entries into the form body, and the result is read as
 * MotherModel<String>.
 */
package com.solrodor.knight.order.task

import com.solrodor.knight.net.MotherModel
import com.solrodor.knight.net.WriteKnightRxHttpTask
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import retrofit2.http.QueryMap
import rx.Observable

/**
 * [ 到店 ]
 */
class ArrivedShopTask : WriteKnightRxHttpTask<ArrivedShopTask.Service, String>() {

    interface Service {
        @FormUrlEncoded
        @POST("rider/arriveshoporder")
        fun arrivedShop(@QueryMap query: Map<String, String>, @FieldMap parameter: Map<String, String>): Observable<MotherModel<String>>
    }

}
