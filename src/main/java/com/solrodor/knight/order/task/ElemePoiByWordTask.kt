/*
 * Declares a read task that fetches an OrderPoiModel from rider/elemepoibyword through a
 * form-encoded POST. It sets no form fields itself; any fields must be put into the form before it
 * is sent.
 */
package com.solrodor.knight.order.task

import com.solrodor.knight.models.OrderPoiModel
import com.solrodor.knight.net.MotherModel
import com.solrodor.knight.net.ReadKnightRxHttpTask
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import retrofit2.http.QueryMap
import rx.Observable

class ElemePoiByWordTask : ReadKnightRxHttpTask<
        ElemePoiByWordTask.Service, OrderPoiModel>() {
    interface Service {
        /**
         * The path in this annotation is the only link between getData and the endpoint.
         */
        @POST("rider/elemepoibyword")
        @FormUrlEncoded
        fun getData(
                @QueryMap queryParams: MutableMap<String, String>,
                @FieldMap formParams: MutableMap<String, String>
        ): Observable<MotherModel<OrderPoiModel>>
    }
}
