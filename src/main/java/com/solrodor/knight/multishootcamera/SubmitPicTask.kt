/*
 * Commits the pictures for an order by posting order_id and pic_urls as form fields to
 * rider/commitdeliveredpic, with a Boolean expected in the response. The init block adds both
 * fields at construction, so they are set before the base class sends any request.
 */
package com.solrodor.knight.multishootcamera

import com.solrodor.knight.net.MotherModel
import com.solrodor.knight.net.WriteKnightRxHttpTask
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import retrofit2.http.QueryMap
import rx.Observable

class SubmitPicTask(orderId: String, picUrls: String) : WriteKnightRxHttpTask<SubmitPicTask.Service, Boolean>() {

    init {
        addFormParams("order_id", orderId)
        addFormParams("pic_urls", picUrls)
    }

    interface Service {
        @FormUrlEncoded
        @POST("rider/commitdeliveredpic")
        fun submit(
                @QueryMap queryParams: Map<String, String>,
                @FieldMap formParams: Map<String, String>
        ): Observable<MotherModel<Boolean>>
    }
}
