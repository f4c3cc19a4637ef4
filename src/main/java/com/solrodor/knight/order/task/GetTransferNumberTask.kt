/*
 * Requests a transfer number from rider/gettransfernumber. The call takes no parameter object, so
 * execute and request carry only the callback.
 */
package com.solrodor.knight.order.task

import com.solrodor.knight.models.OrderTransferModel
import com.solrodor.knight.net.MotherModel
import com.solrodor.knight.net.ReadKnightRxHttpTask
import com.solrodor.knight.util.RequestHelper
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import retrofit2.http.QueryMap
import rx.Observable

class GetTransferNumberTask : ReadKnightRxHttpTask<GetTransferNumberTask.Service, OrderTransferModel>() {

    interface Service {
        @FormUrlEncoded
        @POST("rider/gettransfernumber")
        fun getData(@QueryMap queryMap: Map<String, String>,
                    @FieldMap field: Map<String, String>): Observable<MotherModel<OrderTransferModel>>
    }

    companion object {
        /**
         * This is an alias for request with the same callback.
         */
        fun execute(callback: (MotherModel<OrderTransferModel>?) -> Unit) = request(callback)

        fun request(callback: (MotherModel<OrderTransferModel>?) -> Unit) {
            // emptyMap() supplies no request-specific fields, where the other tasks here pass a
            // param's params map.
            RequestHelper.request(emptyMap(), GetTransferNumberTask(), callback = callback)
        }
    }
}
