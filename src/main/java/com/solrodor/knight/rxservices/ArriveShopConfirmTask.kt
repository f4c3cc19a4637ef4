/*
 * Write task that posts to rider/arriveshoporder with a String result wrapped in MotherModel. The
 * Retrofit interface sends query-map entries in the URL and field-map entries as form fields.
 */
package com.solrodor.knight.rxservices

import com.solrodor.knight.net.MotherModel
import com.solrodor.knight.net.WriteKnightRxHttpTask
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import retrofit2.http.QueryMap
import rx.Observable

class ArriveShopConfirmTask(mOrderIds : String) : WriteKnightRxHttpTask<ArriveShopConfirmTask.RxHttpService, String>() {

    /**
     * Stores the constructor string in the inherited formParams under order_ids at creation time,
     * passed through as a single unsplit value.
     */
    init {
        formParams["order_ids"] = mOrderIds
    }

    interface RxHttpService {
        @FormUrlEncoded
        @POST("rider/arriveshoporder")
        fun confirmArriveShop(@QueryMap queryMap: MutableMap<String, String>,
                              @FieldMap formParams: MutableMap<String, String>): Observable<MotherModel<String>>
    }
}
