/*
 * Write task that posts an order id and a picture URL to rider/elemetailer and receives an
 * ElemeNewFinishTimeModel, filling its own form fields at construction.
 */
package com.solrodor.knight.order.task

import com.solrodor.knight.models.ElemeNewFinishTimeModel
import com.solrodor.knight.net.MotherModel
import com.solrodor.knight.net.WriteKnightRxHttpTask
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import retrofit2.http.QueryMap
import rx.Observable

class SinglePicSubmitTask(orderId: String, picUrl: String) : WriteKnightRxHttpTask<SinglePicSubmitTask.Service, ElemeNewFinishTimeModel>() {

    /**
     * formParams comes from the base class; put overwrites a key that is already present.
     */
    init {
        formParams.put("order_id", orderId)
        formParams.put("pic_url", picUrl)
    }

    interface Service {
        @FormUrlEncoded
        @POST("rider/elemetailer")
        fun submit(@QueryMap h: Map<String, String>, @FieldMap m: Map<String, String>): Observable<MotherModel<ElemeNewFinishTimeModel>>
    }
}
