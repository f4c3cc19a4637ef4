/*
 * Declares a read task that fetches an OrderHistoryModel from rider/finishlist through a
 * form-encoded POST. It sets no form fields itself, so the request carries only what gets put into
 * the form.
 */
package com.solrodor.knight.order.task

import com.solrodor.knight.models.OrderHistoryModel
import com.solrodor.knight.net.MotherModel
import com.solrodor.knight.net.ReadKnightRxHttpTask
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import retrofit2.http.QueryMap
import rx.Observable

class FinishlistTask : ReadKnightRxHttpTask<FinishlistTask.Service, OrderHistoryModel>() {

    interface Service {
        @FormUrlEncoded
        @POST("rider/finishlist")
        fun finsihList(
                @QueryMap queryParams: MutableMap<String, String>,
                @FieldMap formParams: MutableMap<String, String>
        ): Observable<MotherModel<OrderHistoryModel>>
    }
}
