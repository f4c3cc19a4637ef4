/*
 * Read task that posts form fields to rider/searchtransferrider and returns an Observable of
 * MotherModel, with the response typed as OrderTransferRiderModel.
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

class SearchTransferRiderTask : ReadKnightRxHttpTask<SearchTransferRiderTask.Service, OrderTransferRiderModel>() {

    /**
     * Uses the same two-map signature as the other task services: query entries first, form body
     * entries second.
     */
    interface Service {
        @FormUrlEncoded
        @POST("rider/searchtransferrider")
        fun getData(@QueryMap queryMap: Map<String, String>,
                    @FieldMap fieldMap: Map<String, String>): Observable<MotherModel<OrderTransferRiderModel>>
    }
}
