/*
 * Read task for POST rider/unfinishlist, typed on OrderlistModel. Query-map entries go into the
 * URL and field-map entries into the form-encoded body. The reply is an rx Observable of
 * MotherModel.
 */
package com.solrodor.knight.rxservices

import com.solrodor.knight.models.OrderlistModel
import com.solrodor.knight.net.MotherModel
import com.solrodor.knight.net.ReadKnightRxHttpTask
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import retrofit2.http.QueryMap
import rx.Observable

class OrderListTask : ReadKnightRxHttpTask<OrderListTask.RxHttpService, OrderlistModel>() {

    interface RxHttpService {
        @FormUrlEncoded
        @POST("rider/unfinishlist")
        fun requestOrderlist(@QueryMap queryMap: MutableMap<String, String>,
                             @FieldMap formParams: MutableMap<String, String>): Observable<MotherModel<OrderlistModel>>
    }
}
