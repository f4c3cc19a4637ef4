/*
 * Binds ReadKnightRxHttpTask to rider/gettransferrider, a form-encoded POST whose reply is read as
 * MotherModel<OrderTransferRiderModel>.
 */
package com.solrodor.knight.order.task

import com.solrodor.knight.models.OrderTransferRiderModel
import com.solrodor.knight.net.MotherModel
import com.solrodor.knight.net.ReadKnightRxHttpTask
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import retrofit2.http.QueryMap
import rx.Observable

class GetTransferRiderTask : ReadKnightRxHttpTask<GetTransferRiderTask.Service, OrderTransferRiderModel>() {
    /**
     * Both maps are sent as given. Retrofit's RxJava Observable is cold, so no request goes out
     * until something subscribes.
     */
    interface Service {
        @FormUrlEncoded
        @POST("rider/gettransferrider")
        fun getData(@QueryMap queryMap: Map<String, String>,
                    @FieldMap field: Map<String, String>): Observable<MotherModel<OrderTransferRiderModel>>
    }
}
